/*
 * A callback that forwards targetPath to onConfirmed with the Boolean set to true.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

private class EntryConfirmAction(
  private val onConfirmed: (String, Boolean) -> Unit,
  private val targetPath: String,
) : () -> Unit {
  override fun invoke() {
    onConfirmed(targetPath, true)
  }
}
