package com.norvavex.bronline.game.gui.tuning.data

/** An entry of the tuning screens catalogue. */
class TuneGuiScreenObj
