/*
 * Passes the view model's mainResponse to initInvItemsFromJson, suspending until done.
 */
package com.norvavex.bronline.game.core.viewModel

private suspend fun JNIActivityViewModel.initInvItemsTask() {
    val mainResponse = mainResponse
    initInvItemsFromJson(mainResponse)
}
