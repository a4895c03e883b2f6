/*
 * Turns backslashes into forward slashes, so "a\b" becomes "a/b". The repository's
 * validateEntryPath result is returned as the path.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository

private class EntryPathNormalizer(private val repo: BpcArchiveRepository) : (String) -> String {
  override fun invoke(rawValue: String): String =
    repo.validateEntryPath(rawValue.replace('\\', '/'))
}
