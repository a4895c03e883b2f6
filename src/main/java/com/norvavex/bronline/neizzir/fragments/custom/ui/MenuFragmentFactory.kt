package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.activities.main.ui.MenuFragment

/**
 * Фабрика фрагмента меню для нижней навигации
 */
internal object MenuFragmentFactory: () -> MenuFragment {
    /**
     * Returns a new MenuFragment on every call; no instance is cached or reused.
     */
    override fun invoke(): MenuFragment {
        return MenuFragment()
    }

}
