/*
 * Maps an index to the JSONArray element at that position, read as a string through optString.
 */
package com.norvavex.bronline.neizzir.support

import org.json.JSONArray

internal class PackageNameAt(private val packages: JSONArray) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = packages.optString(index)
}
