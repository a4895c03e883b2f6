/*
 * Matches key exactly; with all set, it also matches the category itself or names prefixed by the
 * category and an underscore, so sky_2 matches but skyline does not.
 */
package com.norvavex.bronline.neizzir.activities.main.util

internal class PrepareRelevantFilter(
	private val key: String, private val all: Boolean, private val category: String
) : (String) -> Boolean {
	override fun invoke(it: String): Boolean =
		it == key || (all && (it == category || it.startsWith("${category}_")))
}
