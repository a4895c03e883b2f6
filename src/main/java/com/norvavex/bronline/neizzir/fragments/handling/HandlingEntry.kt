/*
 * One searchable handling row as HandlingCatalog.entries builds it; search holds lowercase text to
 * match against.
 */
package com.norvavex.bronline.neizzir.fragments.handling

class HandlingEntry(
    val name: String,
    val title: String,
    val details: String,
    val type: String,
    val search: String,
)
