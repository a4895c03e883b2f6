package com.norvavex.bronline.game.gui.donate.data

/** An entry of the donate catalogue. */
class DonateItem
