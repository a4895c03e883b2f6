package com.norvavex.bronline.game.gui.donate.data

/** An entry of the car colour catalogue. */
class CarColorItem
