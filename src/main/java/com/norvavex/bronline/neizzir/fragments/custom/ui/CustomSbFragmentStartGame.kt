/*
 * Passes the host activity and settingsRepo to GameStarter.start; requireActivity throws if the
 * fragment is detached.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.activities.main.game.GameStarter

internal suspend fun CustomSbFragment.startGame() {
    GameStarter.start(requireActivity(), settingsRepo)
}
