/*
 * Adapts CustomSbFragment.loadGunSounds into a one-argument function that receives a loaded list
 * of remote items.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem

private class GunSoundsLoadedHandler(
    private val fragment: CustomSbFragment,
) : Function1<List<RemoteCustomItem>, Unit> {
    override fun invoke(items: List<RemoteCustomItem>) {
        // Forwards the list unchanged; the handler keeps no state of its own.
        fragment.loadGunSounds(items)
    }
}
