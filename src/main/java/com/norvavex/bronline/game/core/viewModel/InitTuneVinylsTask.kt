/*
 * Passes the view model's mainResponse to initTuneVinylsFromJson, suspending until done.
 */
package com.norvavex.bronline.game.core.viewModel

private suspend fun JNIActivityViewModel.initTuneVinylsTask() {
    initTuneVinylsFromJson(mainResponse)
}
