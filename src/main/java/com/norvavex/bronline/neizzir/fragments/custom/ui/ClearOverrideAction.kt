/*
 * A no-argument callback that removes the converter's output folder override, then has the
 * controller refresh visible state.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BtxConverter

private class ClearOverrideAction(
  private val converter: BtxConverter,
  private val controller: BtxArchiveToolController,
) : () -> Unit {
  override fun invoke() {
    converter.clearOutputFolderOverride()
    controller.refreshVisibleState()
  }
}
