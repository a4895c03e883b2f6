/*
 * Orders folders newest first and fills in creation dates missing from a cache. sortByNewest hands
 * each comparison to compareNewest, which ranks by cached creation dates and falls back to parsed
 * update dates. loadMissingCreatedDates fetches dates only for folders absent from the cache, in
 * chunks with bounded concurrency, and returns just the new entries for the caller to merge before
 * sorting.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.util

import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object SborksNewestSupport {
    fun sortByNewest(
        list: List<FolderData>,
        createdDatesCache: Map<String, Date?>,
        parseDate: (String) -> Date?,
    ): List<FolderData> {
        // sortedWith is stable, so folders that compare equal keep their input order.
        return list.sortedWith { a, b ->
            compareNewest(a, b, createdDatesCache, parseDate)
        }
    }

    // Newest first: known creation dates win, then parsed update dates are used as a fallback.
    fun compareNewest(
        a: FolderData,
        b: FolderData,
        createdDatesCache: Map<String, Date?>,
        parseDate: (String) -> Date?,
    ): Int {
        val aCreated = createdDatesCache[a.folderName]
        val bCreated = createdDatesCache[b.folderName]

        return when {
            // Arguments are swapped so the later date sorts first: if a is later, the result is
            // negative.
            aCreated != null && bCreated != null -> bCreated.compareTo(aCreated)
            // A folder with a cached date beats one without, even when the other has a newer
            // update date.
            aCreated != null -> -1
            bCreated != null -> 1
            else -> {
                val aDate = parseDate(a.updateDate)
                val bDate = parseDate(b.updateDate)
                when {
                    aDate != null && bDate != null -> bDate.compareTo(aDate)
                    aDate != null -> -1
                    bDate != null -> 1
                    else -> 0
                }
            }
        }
    }

    suspend fun loadMissingCreatedDates(
        folders: List<FolderData>,
        existingDates: Map<String, Date?>,
        chunkSize: Int = 10,
        parallelism: Int = 5,
        fetchDate: suspend (FolderData) -> Date?,
    ): Map<String, Date?> {
        // A key present with a null value counts as known, so a stored failed fetch is not
        // retried.
        val missing = folders.filter { it.folderName !in existingDates }
        if (missing.isEmpty()) return emptyMap()

        val semaphore = Semaphore(parallelism)
        val result = linkedMapOf<String, Date?>()

        // Each chunk finishes before the next starts. With defaults, 23 missing folders run as
        // chunks of 10, 10 and 3, with at most 5 fetches at once.
        for (chunk in missing.chunked(chunkSize)) {
            coroutineScope {
                chunk.map { folder ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                            // A failed fetch is stored as a null date.
                            folder.folderName to runCatching {
                                fetchDate(folder)
                            }.getOrNull()
                        }
                    }
                }.awaitAll().forEach { (folderName, date) ->
                    result[folderName] = date
                }
            }
        }

        return result
    }
}
