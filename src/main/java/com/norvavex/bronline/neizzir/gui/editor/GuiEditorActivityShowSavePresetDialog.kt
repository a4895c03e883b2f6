package com.norvavex.bronline.neizzir.gui.editor

// Name validator that accepts every input (no error message).
private fun showSavePresetDialog(): (String) -> String? =
    { null }
