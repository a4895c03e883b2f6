/*
 * Callback that schedules another poll of the order id only when not interactive.
 */
package com.norvavex.bronline.neizzir.shop

internal class RefreshOrderPollAction(
    private val interactive: Boolean,
    private val dialog: NeizzirShopDialog,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        if (!interactive) dialog.schedulePoll(id)
    }
}
