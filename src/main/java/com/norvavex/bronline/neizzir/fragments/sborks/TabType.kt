/*
 * Two tab choices, ALL_BUILDS and MY_BUILDS, selecting which list view shows.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

enum class TabType {
	ALL_BUILDS, MY_BUILDS
}
