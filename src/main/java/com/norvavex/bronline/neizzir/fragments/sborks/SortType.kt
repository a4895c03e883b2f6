/*
 * Enumerates three sort orders: by downloads, newest, or likes.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

enum class SortType {
    DOWNLOADS, NEWEST, LIKES
}
