/*
 * Singleton no-argument function that builds a NeizzirSborksFragment, usable wherever a () ->
 * NeizzirSborksFragment supplier is expected.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.sborks.NeizzirSborksFragment

/**
 * Фабрика фрагмента сборок для нижней навигации
 */
internal object NeizzirSborksFragmentFactory: () -> NeizzirSborksFragment {
    override fun invoke(): NeizzirSborksFragment {
        // Each call creates a new instance; nothing is cached or reused.
        return NeizzirSborksFragment()
    }
}
