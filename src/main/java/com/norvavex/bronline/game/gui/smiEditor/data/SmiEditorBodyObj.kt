package com.norvavex.bronline.game.gui.smiEditor.data

/** An entry of the news editor's text catalogue. */
class SmiEditorBodyObj
