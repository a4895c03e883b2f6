/*
 * Retry callback that reruns runTask with the saved message, onFailure and block, leaving silent
 * at its default.
 */
package com.norvavex.bronline.neizzir.shop

internal class RunTaskRetryAction(
    private val dialog: NeizzirShopDialog,
    private val message: String,
    private val onFailure: () -> Unit,
    private val block: suspend () -> Unit
) : () -> Unit {
    override fun invoke() = dialog.runTask(message, onFailure = onFailure, block = block)
}
