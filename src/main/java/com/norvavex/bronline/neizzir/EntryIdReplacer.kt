/*
 * Returns a copy of the catalog entries in which every entry whose item id matches gets the given
 * file as its preview; the key argument is ignored.
 */
package com.norvavex.bronline.neizzir

import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import java.io.File

internal class EntryIdReplacer(
    private val id: String,
    private val file: File
) : (String, List<CustomCatalogRepository.Entry>) -> List<CustomCatalogRepository.Entry> {
    override fun invoke(
        key: String,
        entries: List<CustomCatalogRepository.Entry>
    ): List<CustomCatalogRepository.Entry> {
        return entries.map { entry ->
            if (entry.item.id == id) entry.copy(preview = file) else entry
        }
    }
}
