/*
 * Wraps a fixed set of preparation state so that CustomInstaller.materialSource can be called as a
 * one-argument function over entry names, with its last argument always false.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

// Resolves the material source of one entry of the model being prepared (flag off).
internal class PrepareMaterialSourceFilter(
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
	 * The entry name goes in as the eleventh argument, and every other argument comes unchanged
	 * from the constructor.
	 */
	override fun invoke(it: String): String {
		return CustomInstaller.materialSource(
			category, target, name, consumedTextures, stock, originals, textures, installer,
			temporary, local, it, false
		)
	}
}
