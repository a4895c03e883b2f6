/*
 * Validates raw bytes by decoding them as UTF-8, parsing them as an accessories inventory and
 * accepting only a non-empty result. Any throwable, including a parse error, yields false instead
 * of propagating.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoriesInventory

import kotlinx.coroutines.CoroutineScope

import kotlin.text.Charsets

internal class InventoryNonEmptyCheck(
    private val scope: CoroutineScope
) : (ByteArray) -> Boolean {
    override fun invoke(bytes: ByteArray): Boolean = try {
        AccessoriesInventory.parse(String(bytes, Charsets.UTF_8)).isNotEmpty()
    } catch (_: Throwable) {
        false
    }
}
