/*
 * Adapts CustomInstaller.materialSource into a function of the entry name alone, holding the
 * category, target, name, texture collections, stock source, installer and temporary directory for
 * repeated calls.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

// Same as PrepareMaterialSourceFilter, with the flag on.
internal class PrepareMaterialSourceFilterFlagged(
	private val category: String,
	private val target: String,
	private val name: String,
	private val consumedTextures: LinkedHashSet<String>,
	private val stock: Boolean,
	private val originals: CustomStockSource,
	private val textures: LinkedHashMap<String, File>,
	private val installer: CustomInstaller,
	private val temporary: File,
	private val local: LinkedHashMap<String, File>
) : (String) -> String {
	/**
	 * Only the trailing true differs from PrepareMaterialSourceFilter, so keep both argument lists
	 * in the same order.
	 */
	override fun invoke(it: String): String {
		return CustomInstaller.materialSource(
			category, target, name, consumedTextures, stock, originals, textures, installer,
			temporary, local, it, true
		)
	}
}
