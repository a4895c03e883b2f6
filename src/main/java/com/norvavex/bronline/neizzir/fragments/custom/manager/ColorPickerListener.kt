/*
 * Adapts an AmbilWarna colour picker listener to a plain callback: OK passes the chosen colour on,
 * and cancel does nothing.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import yuku.ambilwarna.AmbilWarnaDialog

class ColorPickerListener(
    private val onPicked: (Int) -> Unit
) : AmbilWarnaDialog.OnAmbilWarnaListener {

    override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
        onPicked(color)
    }

    override fun onCancel(dialog: AmbilWarnaDialog) {}
}
