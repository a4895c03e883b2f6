package com.norvavex.bronline.neizzir.gui.editor

/**
 * Captures the index now so the callback reports it when run later.
 */
private fun ChoiceSelection(onSelected: (Int) -> Unit, index: Int): () -> Unit =
    { onSelected(index) }
