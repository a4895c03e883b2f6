/*
 * Validates raw bytes by decoding them as UTF-8 and parsing them as a remote custom index,
 * accepting only a non-empty file list. Any throwable, including a parse error, yields false
 * instead of propagating.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex

import kotlinx.coroutines.CoroutineScope

import kotlin.text.Charsets

internal class RemoteIndexNonEmptyCheck(
    private val scope: CoroutineScope
) : (ByteArray) -> Boolean {
    override fun invoke(bytes: ByteArray): Boolean = try {
        RemoteCustomIndex.parseFiles(String(bytes, Charsets.UTF_8)).isNotEmpty()
    } catch (_: Throwable) {
        false
    }
}
