package com.norvavex.bronline.neizzir.activities.main.util

import java.util.Locale

private const val DATE_MARKER_PREFIX = "date_marker_"

private fun normalizePatchPath(path: String): String {
    return path
        .trim()
        .replace('\\', '/')
        .trimStart('/')
        .removePrefix("files/")
}

internal fun parseCacheCommit(raw: String): ParsedCacheCommit? {
    val normalized = raw.trim().removePrefix(DATE_MARKER_PREFIX)
    val parts = normalized.split('_')
    if (parts.size < 3) return null

    val buildNumber = parts.first().toLongOrNull() ?: return null
    val timestamp = parts.last().toLongOrNull() ?: return null
    if (buildNumber < 0L || timestamp < 0L) return null

    return ParsedCacheCommit(
        raw = normalized,
        buildNumber = buildNumber,
        timestamp = timestamp
    )
}

internal fun compareCacheCommits(local: String?, remote: String?): CacheCommitRelation {
    return when {
        local == null || remote == null -> CacheCommitRelation.UNKNOWN
        local == remote -> CacheCommitRelation.EXACT
        else -> {
            val localParsed = parseCacheCommit(local) ?: return CacheCommitRelation.UNKNOWN
            val remoteParsed = parseCacheCommit(remote) ?: return CacheCommitRelation.UNKNOWN
            val comparison = localParsed.compareTo(remoteParsed)
            when {
                comparison > 0 -> CacheCommitRelation.LOCAL_NEWER
                comparison < 0 -> CacheCommitRelation.LOCAL_OLDER
                else -> CacheCommitRelation.UNKNOWN
            }
        }
    }
}

internal fun selectNewestCacheCommit(markerNames: Iterable<String>): String? {
    return markerNames
        .asSequence()
        .filter { it.startsWith(DATE_MARKER_PREFIX) }
        .mapNotNull { parseCacheCommit(it) }
        .maxOrNull()
        ?.raw
}

internal fun shouldIncludeRule(
    rule: String,
    textureProfile: TextureProfile
): Boolean {
    return when (rule.lowercase(Locale.ROOT)) {
        "base", "android.site", "with.logo" -> true
        "astc" -> textureProfile == TextureProfile.ASTC
        "etc2" -> textureProfile == TextureProfile.ETC2
        "with.logo.astc" -> textureProfile == TextureProfile.ASTC
        "with.logo.etc2" -> textureProfile == TextureProfile.ETC2
        else -> false
    }
}

// Walks the patch chain backwards from the remote commit to rebuild the file set of the local commit.
internal fun reconstructHistoricalSnapshot(
    patchIndex: PatchIndex,
    localCommit: String
): HistoricalSnapshotResolution {
    val remoteCommit = patchIndex.hash_commit
        ?: return HistoricalSnapshotResolution.Failure("CDN manifest does not contain hash_commit")

    val snapshot = linkedMapOf<String, PatchFileEntry>()
    patchIndex.files
        .filterNot(PatchFileEntry::is_remove)
        .forEach { entry ->
            val normalizedPath = normalizePatchPath(entry.path)
            if (normalizedPath.isNotBlank()) {
                snapshot[normalizedPath] = entry.copy(path = normalizedPath)
            }
        }

    if (localCommit == remoteCommit) {
        return HistoricalSnapshotResolution.Success(snapshot.values.toList(), emptyList())
    }

    val transitionsByFinal = patchIndex.patches.groupBy(PatchTransition::hash_commit_final)
    val visitedCommits = linkedSetOf<String>()
    val historicalTransitions = mutableListOf<PatchTransition>()
    var cursor = remoteCommit

    while (cursor != localCommit) {
        if (!visitedCommits.add(cursor)) {
            return HistoricalSnapshotResolution.Failure("Patch history contains a cycle at commit $cursor")
        }

        val candidates = transitionsByFinal[cursor].orEmpty()
        if (candidates.size != 1) {
            val reason = if (candidates.isEmpty()) "no transition" else "ambiguous transitions"
            return HistoricalSnapshotResolution.Failure(
                "Patch history cannot reach local commit $localCommit from $remoteCommit: $reason ending at $cursor"
            )
        }

        val transition = candidates.single()
        if (transition.hash_commit_initial.isBlank()) {
            return HistoricalSnapshotResolution.Failure(
                "Patch history contains an empty initial commit before $cursor"
            )
        }

        transition.subpatches.forEach { subpatch ->
            val rule = subpatch.rule_file.ifBlank { "base" }
            subpatch.files.forEach { fileChange ->
                val normalizedPath = normalizePatchPath(fileChange.path)
                if (normalizedPath.isBlank()) {
                    return HistoricalSnapshotResolution.Failure(
                        "Patch ${transition.hash_commit_initial} -> ${transition.hash_commit_final} contains a blank file path"
                    )
                }
                if (fileChange.size_before_apply < 0L || fileChange.size_after_apply < 0L) {
                    return HistoricalSnapshotResolution.Failure(
                        "Patch ${transition.hash_commit_initial} -> ${transition.hash_commit_final} contains a negative file size for $normalizedPath"
                    )
                }

                val finalEntry = snapshot[normalizedPath]
                val expectedAfterSize = if (fileChange.is_remove) 0L else fileChange.size_after_apply
                if (expectedAfterSize > 0L) {
                    if (finalEntry == null) {
                        return HistoricalSnapshotResolution.Failure(
                            "Patch history expects $normalizedPath${transition.hash_commit_final}, but the final manifest does not contain it"
                        )
                    }
                    if (finalEntry.filesize != expectedAfterSize) {
                        return HistoricalSnapshotResolution.Failure(
                            "Patch history size mismatch for $normalizedPath${transition.hash_commit_final}: " +
                                "manifest=${finalEntry.filesize}, patch=$expectedAfterSize"
                        )
                    }
                } else if (finalEntry != null) {
                    return HistoricalSnapshotResolution.Failure(
                        "Patch history expects $normalizedPath to be absent at ${transition.hash_commit_final}, but the final manifest contains it"
                    )
                }

                if (fileChange.size_before_apply == 0L) {
                    snapshot.remove(normalizedPath)
                } else {
                    val source = finalEntry ?: PatchFileEntry(path = normalizedPath)
                    snapshot[normalizedPath] = source.copy(
                        normalizedPath,
                        rule,
                        0L,
                        fileChange.size_before_apply,
                        null,
                        false
                    )
                }
            }
        }

        historicalTransitions.add(transition)
        cursor = transition.hash_commit_initial
    }

    return HistoricalSnapshotResolution.Success(snapshot.values.toList(), historicalTransitions)
}
