/*
 * Deletes the contents of the app's cache directories on the IO dispatcher and returns the total
 * bytes freed. It can also clear WebView storage and cookies. clearAppCache passes each selected
 * root to the recursive deleteChildren, so the root directories themselves are kept.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CacheManager {

    suspend fun clearAppCache(
        context: Context,
        includeExternal: Boolean = true,
        includeCodeCache: Boolean = true,
        includeWebView: Boolean = false
    ): Long = withContext(Dispatchers.IO) {
        var freed = 0L

        context.cacheDir?.let { freed += deleteChildren(it) }

        if (includeCodeCache) {
            context.codeCacheDir?.let { freed += deleteChildren(it) }
        }

        if (includeExternal) {
            context.externalCacheDirs?.forEach { dir ->
                if (dir != null) {
                    freed += deleteChildren(dir)
                }
            }
        }

        if (includeWebView) {
            // The WebView calls run on the main thread. Each runCatching stops a failure in one
            // call from skipping the other, and neither adds to the returned count.
            withContext(Dispatchers.Main) {
                runCatching { WebStorage.getInstance().deleteAllData() }
                runCatching {
                    val cm = CookieManager.getInstance()
                    cm.removeAllCookies(null)
                    cm.flush()
                }
            }
        }

        freed
    }

    private fun deleteChildren(dir: File): Long {
        if (!dir.exists() || !dir.isDirectory) return 0L
        var freed = 0L
        dir.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                freed += deleteChildren(f)
                // A removed directory adds no bytes, and a failed delete, such as of a non-empty
                // directory, is ignored.
                runCatching { f.delete() }
            } else {
                // The size is read before deleting, and it counts only if delete succeeds.
                val size = runCatching { f.length() }.getOrDefault(0L)
                if (f.delete()) {
                    freed += size
                }
            }
        }
        return freed
    }
}
