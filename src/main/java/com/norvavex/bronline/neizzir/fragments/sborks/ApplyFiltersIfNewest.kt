/*
 * Re-runs the fragment's filtering only when its list is sorted by newest.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

internal fun applyFiltersIfNewest(fragment: NeizzirSborksFragment) {
    if (fragment.currentSortType == SortType.NEWEST) {
        fragment.applyFilters()
    }
}
