/*
 * Checks whether a local NEIZZIR cache on disk matches the file manifest published in patch_index,
 * using only file presence and byte sizes. checkCache reads the newest local commit marker,
 * fetches and parses patch_index, then orders the local commit against the remote one. A newer
 * local cache gets only a structural check; an older one is validated against a snapshot rebuilt
 * by reversing the patch chain; an exact or unknown relation is validated against the current
 * manifest. Every path ends in a CacheCheckSummary, and network or parsing failures become
 * NETWORK_UNVERIFIED or INVALID depending on the caller's flag. The top-level functions parse
 * commit markers, order them, filter rules by texture profile and rebuild historical snapshots.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.util.Log
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale

/**
 * CacheValidator - compares the local NEIZZIR cache with patch_index.
 *
 * The manifest carries hashes, but this class does not compute them: only path
 * and size are checked locally, and network access is limited to patch_index.
 */
class CacheValidator(
    private val primaryPatchIndexUrl: String = "https://primary.example/patch_index.json",
    private val fallbackPatchIndexUrl: String = "https://fallback.example/patch_index.json",
    private val httpClient: OkHttpClient = NetworkRuntime.apiClient
) {
    private companion object {
        const val TAG = "CacheValidator"

        /**
         * These entries are resolved against cacheRoot, not baseDir. A directory entry passes only
         * when it exists and lists at least one child. The single file entry passes only when it
         * is a regular file longer than zero bytes.
         */
        val BASIC_CACHE_PATHS = listOf(
            BasicCachePath("gui.bpc", directory = false),
            BasicCachePath("textures", directory = true),
            BasicCachePath("mesh", directory = true),
            BasicCachePath("jsons", directory = true),
            BasicCachePath("data", directory = true)
        )

    }

    /**
     * Built-in names, merged at validation time with whitelist.txt and compared in lower case. A
     * name matches a manifest path that equals it or ends with "/" plus the name. For example,
     * "common.bpc" matches "sub/common.bpc" but not "mycommon.bpc".
     */
    private val whitelist = buildSet {
        add("common.bpc")
        add("launcher.apk")
        add("audio/samples/GENERIC.bpc")
    }

    /**
     * Runs all disk and network work on Dispatchers.IO. Any exception thrown inside the try,
     * including parse errors that escape fetchPatchIndex, is caught and turned into a summary
     * instead of being rethrown. failOnNetworkError only decides whether an unverified result is
     * reported as INVALID or as NETWORK_UNVERIFIED.
     */
    suspend fun checkCache(baseDir: File, failOnNetworkError: Boolean = false): CacheCheckSummary =
        withContext(Dispatchers.IO) {
            // The marker is read before the try, so the failure summaries can still report it. It
            // is null when no date_marker_ file with a parsable name exists.
            val localCommit = findLocalCommit(baseDir)

            try {
                Log.i(TAG, "Starting cache check: baseDir=${baseDir.absolutePath}, localCommit=${localCommit ?: "none"}")
                // Returns null when every endpoint fails or the router returns anything other than
                // Success. Both cases produce the early summary below with zero checked files.
                val patchIndex = fetchPatchIndex()
                if (patchIndex == null) {
                    Log.w(TAG, "patch_index unavailable; cache state is not verified")
                    return@withContext CacheCheckSummary(
                        state = if (failOnNetworkError) {
                            CacheValidationState.INVALID
                        } else {
                            CacheValidationState.NETWORK_UNVERIFIED
                        },
                        totalPatchFiles = 0,
                        problems = emptyList(),
                        diskProblems = emptyList(),
                        outsideManifest = emptyList(),
                        localCommit = localCommit,
                        failureReason = "patch_index unavailable on all endpoints"
                    )
                }

                // compareCacheCommits returns UNKNOWN when either commit is null or either commit
                // cannot be parsed. Only LOCAL_NEWER and LOCAL_OLDER return early from this when.
                // EXACT and UNKNOWN fall through to the strict check of the current manifest.
                when (compareCacheCommits(localCommit, patchIndex.hash_commit)) {
                    CacheCommitRelation.LOCAL_NEWER -> {
                        // A local commit newer than the manifest cannot be checked against the
                        // manifest's sizes. Only the basic directory layout is verified.
                        return@withContext validateNewerLocalCache(
                            baseDir = baseDir,
                            localCommit = localCommit,
                            remoteCommit = patchIndex.hash_commit
                        )
                    }
                    CacheCommitRelation.LOCAL_OLDER -> {
                        Log.w(
                            TAG,
                            "Local cache commit $localCommit is older than CDN commit ${patchIndex.hash_commit}; " +
                                "reconstructing the historical snapshot"
                        )
                        // The non-null assertion holds because compareCacheCommits returns
                        // UNKNOWN, not LOCAL_OLDER, whenever localCommit is null.
                        val historicalSnapshot = reconstructHistoricalSnapshot(
                            patchIndex = patchIndex,
                            localCommit = localCommit!!
                        )
                        when (historicalSnapshot) {
                            is HistoricalSnapshotResolution.Failure -> {
                                val reason =
                                    "Local cache commit $localCommit cannot be verified against CDN history: " +
                                        historicalSnapshot.reason
                                Log.w(TAG, reason)
                                // A broken or incomplete patch history does not fall back to the
                                // current manifest. The cache is reported as OUTDATED, and no
                                // files are checked.
                                return@withContext outdatedSummary(
                                    localCommit = localCommit,
                                    remoteCommit = patchIndex.hash_commit,
                                    reason = reason
                                )
                            }
                            is HistoricalSnapshotResolution.Success -> {
                                // Transitions are stored in the order they were reversed, from the
                                // remote commit back toward the local one. For a chain B->C, A->B
                                // with remote C, this logs C -> B first, then B -> A.
                                historicalSnapshot.transitions.forEach { patch ->
                                    Log.i(
                                        TAG,
                                        "Reversing cache patch: ${patch.hash_commit_final} -> ${patch.hash_commit_initial}"
                                    )
                                }
                                Log.i(
                                    TAG,
                                    "Historical cache snapshot reconstructed: " +
                                        "commit=$localCommit, files=${historicalSnapshot.files.size}, " +
                                        "transitions=${historicalSnapshot.transitions.size}"
                                )
                                // Only the file list is swapped for the rebuilt snapshot.
                                // hash_commit stays the remote commit, so the summary still
                                // reports the CDN commit as remoteCommit. A clean result is
                                // labelled HISTORICAL_VALID instead of VALID.
                                return@withContext validateAgainstPatchIndex(
                                    baseDir = baseDir,
                                    patchIndex = patchIndex.copy(files = historicalSnapshot.files),
                                    localCommit = localCommit,
                                    expectedCommit = localCommit,
                                    validState = CacheValidationState.HISTORICAL_VALID
                                )
                            }
                        }
                    }
                    CacheCommitRelation.EXACT ->
                        Log.i(TAG, "Local and CDN commits match: ${patchIndex.hash_commit}")
                    CacheCommitRelation.UNKNOWN ->
                        Log.i(
                            TAG,
                            "Commit relation is unknown; running strict manifest validation " +
                                "(local=${localCommit ?: "none"}, remote=${patchIndex.hash_commit ?: "none"})"
                        )
                }

                // Uses the defaults expectedCommit = remote commit and validState = VALID.
                validateAgainstPatchIndex(baseDir, patchIndex, localCommit)
            } catch (e: Exception) {
                Log.e(TAG, "Cache validation failed", e)
                // The state mirrors the unavailable-index branch above. The exception message,
                // which may be null, becomes failureReason.
                CacheCheckSummary(
                    state = if (failOnNetworkError) {
                        CacheValidationState.INVALID
                    } else {
                        CacheValidationState.NETWORK_UNVERIFIED
                    },
                    totalPatchFiles = 0,
                    problems = emptyList(),
                    diskProblems = emptyList(),
                    outsideManifest = emptyList(),
                    localCommit = localCommit,
                    failureReason = e.message
                )
            }
        }

    /**
     * Ignores manifest sizes entirely. Any missing or empty core path makes the result INVALID,
     * otherwise LOCAL_NEWER. Both outcomes still carry an explanatory failureReason.
     */
    private fun validateNewerLocalCache(
        baseDir: File,
        localCommit: String?,
        remoteCommit: String?
    ): CacheCheckSummary {
        Log.w(
            TAG,
            "Local cache is newer than CDN manifest; old manifest sizes will not be compared " +
                "(local=$localCommit, remote=$remoteCommit)"
        )
        val structuralProblems = checkBasicCacheStructure(baseDir)
        if (structuralProblems.isNotEmpty()) {
            Log.e(TAG, "Newer local cache failed structural validation: ${structuralProblems.size} problem(s)")
        }
        // totalPatchFiles reports the number of core paths checked, which is five, instead of a
        // manifest count. The same problem list fills both problems and diskProblems.
        return CacheCheckSummary(
            state = if (structuralProblems.isEmpty()) {
                CacheValidationState.LOCAL_NEWER
            } else {
                CacheValidationState.INVALID
            },
            totalPatchFiles = BASIC_CACHE_PATHS.size,
            problems = structuralProblems,
            diskProblems = structuralProblems,
            outsideManifest = emptyList(),
            localCommit = localCommit,
            remoteCommit = remoteCommit,
            failureReason = when {
                structuralProblems.isEmpty() ->
                    "Local cache is newer than the available CDN manifest; size validation was skipped"
                else ->
                    "Local cache is newer than the CDN manifest but its basic structure is incomplete"
            }
        )
    }

    /**
     * Builds the summary for an older cache whose history could not be rebuilt. No disk checks are
     * run, so every count and list is empty.
     */
    private fun outdatedSummary(
        localCommit: String?,
        remoteCommit: String?,
        reason: String
    ): CacheCheckSummary =
        CacheCheckSummary(
            state = CacheValidationState.OUTDATED,
            totalPatchFiles = 0,
            problems = emptyList(),
            diskProblems = emptyList(),
            outsideManifest = emptyList(),
            localCommit = localCommit,
            remoteCommit = remoteCommit,
            failureReason = reason
        )

    /**
     * Checks each manifest entry that is neither removed nor filtered out by the texture profile.
     * A missing file or a size mismatch adds one problem per entry. Hashes are only carried into
     * the result and are never computed. Any problem makes the state INVALID; otherwise validState
     * is returned.
     */
    private fun validateAgainstPatchIndex(
        baseDir: File,
        patchIndex: PatchIndex,
        localCommit: String?,
        expectedCommit: String? = patchIndex.hash_commit,
        validState: CacheValidationState = CacheValidationState.VALID
    ): CacheCheckSummary {
        // The profile is detected from baseDir, not cacheRoot. It decides whether astc or etc2
        // entries are expected to be on disk.
        val textureProfile = detectTextureProfile(baseDir)
        // Removed entries are dropped first, so they are never required on disk. Extra files on
        // disk are never reported; outsideManifest is always empty here.
        val activePatchEntries = patchIndex.files.filterNot { it.is_remove }
        val patchFiles = activePatchEntries.filter { shouldIncludeRule(it.rule_file, textureProfile) }
        Log.i(
            TAG,
            "patch_index loaded: total=${patchIndex.files.size}, active=${activePatchEntries.size}, " +
                "filtered=${patchFiles.size}, expected_commit=$expectedCommit, " +
                "remote_commit=${patchIndex.hash_commit}, link=${patchIndex.link ?: "n/a"}"
        )

        val userWhitelist = loadUserWhitelist(baseDir)
        // Both sets are lowercased so that matching ignores case. The user set is already
        // lowercased by loadUserWhitelist.
        val fullWhitelist = (whitelist + userWhitelist).map { it.lowercase() }.toSet()
        Log.i(TAG, "Whitelist: builtin=${whitelist.size}, user=${userWhitelist.size}")

        val diskProblems = mutableListOf<FileCheckResult>()
        for (entry in patchFiles) {
            val relPath = buildRelativePath(entry)
            // Entries whose path is empty after trimming, or that consisted only of "/" and a
            // "files/" prefix, cannot be located. They are skipped without counting as problems.
            if (relPath.isBlank()) {
                Log.w(TAG, "Skipping manifest entry with blank path: $entry")
                continue
            }
            val relPathLower = relPath.lowercase()
            val isWhitelisted = fullWhitelist.any { relPathLower == it || relPathLower.endsWith("/$it") }

            // The first candidate that is a regular file wins, so the order of roots in
            // buildCandidateFiles sets the priority. A directory at a candidate path is passed
            // over.
            val candidates = buildCandidateFiles(baseDir, relPath)
            val actualFile = candidates.firstOrNull { it.isFile }
            // Converted here so that both problem branches below report the same HashEntry shape.
            val compatEntry = entry.toCompatHashEntry()

            // A whitelisted gui.bpc must still exist; only a non-empty one may differ in size.
            val isGuiBpc = relPathLower == "gui.bpc" ||
                relPathLower.endsWith("/gui.bpc")

            if (actualFile == null) {
                // A whitelisted file may be missing, except gui.bpc, which is reported even when
                // whitelisted.
                if (isWhitelisted && !isGuiBpc) {
                    Log.w(TAG, "Whitelisted missing file ignored: $relPath")
                    continue
                }
                Log.e(
                    TAG,
                    "MISSING: $relPath | expectedSize=${entry.filesize} | manifestHash=${entry.crc_xxhashct} | hashCheck=unsupported | " +
                        "searched=${candidates.map { it.absolutePath }}"
                )
                // The positional flags mean the file neither exists nor has a matching size. Both
                // hash slots stay null because no hash is computed.
                diskProblems.add(
                    FileCheckResult(compatEntry, false, false, null, null, "missing")
                )
                continue
            }

            val actualSize = actualFile.length()
            // An exact byte match is required. A manifest entry without filesize parses as 0, so
            // it matches only an empty file.
            val sizeOk = actualSize == entry.filesize
            Log.d(
                TAG,
                "Found: ${actualFile.absolutePath} | disk=$actualSize | expected=${entry.filesize} | " +
                    "sizeOk=$sizeOk | hashCheck=unsupported"
            )

            if (!sizeOk) {
                // A whitelisted size mismatch is ignored, but a whitelisted gui.bpc is forgiven
                // only when it is non-empty. For example, a whitelisted gui.bpc of 0 bytes against
                // an expected 500 is still reported as size_mismatch.
                if (isWhitelisted && (!isGuiBpc || actualSize > 0L)) {
                    Log.w(TAG, "Whitelisted size mismatch ignored: $relPath")
                    continue
                }
                Log.e(TAG, "SIZE_MISMATCH: $relPath | disk=$actualSize | expected=${entry.filesize} | diff=${actualSize - entry.filesize}")
                // The file exists (true) but its size differs (false).
                diskProblems.add(
                    FileCheckResult(compatEntry, true, false, null, null, "size_mismatch")
                )
            }
        }

        // validState is HISTORICAL_VALID when called for a rebuilt snapshot and VALID otherwise.
        val finalState = if (diskProblems.isEmpty()) validState else CacheValidationState.INVALID
        Log.i(
            TAG,
            "Cache check complete: state=$finalState, checked=${patchFiles.size}, problems=${diskProblems.size}"
        )
        if (finalState == CacheValidationState.HISTORICAL_VALID) {
            Log.i(TAG, "Historical cache snapshot validated successfully: local=$localCommit, remote=${patchIndex.hash_commit}")
        }

        return CacheCheckSummary(
            state = finalState,
            totalPatchFiles = patchFiles.size,
            problems = diskProblems,
            diskProblems = diskProblems,
            outsideManifest = emptyList(),
            localCommit = localCommit,
            remoteCommit = patchIndex.hash_commit
        )
    }


    /**
     * Returns one problem per core path that fails its check. An empty list means the basic
     * structure is present.
     */
    private fun checkBasicCacheStructure(baseDir: File): List<FileCheckResult> {
        val cacheRoot = cacheRoot(baseDir)
        val problems = mutableListOf<FileCheckResult>()
        BASIC_CACHE_PATHS.forEach { required ->
            val target = File(cacheRoot, required.path)
            val ok = if (required.directory) {
                // listFiles returns null for an unreadable directory, and isNullOrEmpty treats
                // that like an empty directory, so it counts as a problem.
                target.isDirectory && target.listFiles().isNullOrEmpty().not()
            } else {
                target.isFile && target.length() > 0L
            }
            if (!ok) {
                Log.e(TAG, "BASIC_STRUCTURE_MISSING: ${required.path} | expected=${if (required.directory) "directory" else "file"}")
                // The HashEntry path is the parent directory relative to cacheRoot, with a
                // trailing slash, or empty at the root. For "textures" the parent is cacheRoot
                // itself, which gives name "textures" and path "". The exists flag distinguishes
                // wrong-type or empty paths from absent ones.
                problems.add(
                    FileCheckResult(
                        HashEntry(
                            hash = "",
                            name = target.name,
                            path = target.parentFile
                                ?.relativeToOrNull(cacheRoot)
                                ?.path
                                ?.takeIf { it.isNotBlank() }
                                ?.let { "$it/" }
                                .orEmpty(),
                            size = 0L
                        ),
                        target.exists(),
                        false,
                        null,
                        null,
                        if (required.directory) "missing_core_directory" else "missing_core_file"
                    )
                )
            }
        }
        return problems
    }

    private data class BasicCachePath(val path: String, val directory: Boolean)

    /**
     * Looks in baseDir and, when baseDir is named NEIZZIR in any case, also in its parent. Only
     * regular files are considered, so a marker stored as a directory is ignored. The result has
     * the date_marker_ prefix stripped.
     */
    private fun findLocalCommit(baseDir: File): String? {
        val searchDirs = listOfNotNull(
            baseDir,
            baseDir.parentFile?.takeIf { baseDir.name.equals("NEIZZIR", ignoreCase = true) }
        ).distinctBy { it.absolutePath }
        /**
         * An unreadable directory yields null from listFiles and contributes no names.
         */
        val fileNames = searchDirs.asSequence()
            .flatMap { directory -> directory.listFiles()?.asSequence().orEmpty() }
            .filter { it.isFile }
            .map { it.name }
            .toList()
        val selected = selectNewestCacheCommit(fileNames)
        if (selected != null) {
            Log.i(TAG, "Selected local cache marker: date_marker_$selected")
        } else if (fileNames.any { it.startsWith("date_marker_") }) {
            Log.w(TAG, "Cache marker files exist but none have a valid commit format")
        }
        return selected
    }

    /**
     * Scans textures under baseDir and under baseDir's parent, recursively. Any file or directory
     * whose name contains astc or etc2 counts. The directory itself is included in the walk, so
     * its own name counts too.
     */
    private fun detectTextureProfile(baseDir: File): TextureProfile {
        // ASTC is chosen when both formats are present or when neither is found.
        val searchDirs = listOfNotNull(File(baseDir, "textures"), baseDir.parentFile?.let { File(it, "textures") })
            .distinctBy { it.absolutePath }

        var hasAstc = false
        var hasEtc2 = false
        searchDirs.forEach { directory ->
            if (!directory.exists()) return@forEach
            directory.walkTopDown().forEach { file ->
                val name = file.name.lowercase()
                if (name.contains("astc")) hasAstc = true
                if (name.contains("etc2")) hasEtc2 = true
            }
        }

        // Examples: only etc2 names gives ETC2, only astc names gives ASTC, both gives ASTC, and
        // none gives ASTC.
        val selected = when {
            hasAstc -> TextureProfile.ASTC
            hasEtc2 -> TextureProfile.ETC2
            else -> TextureProfile.ASTC
        }
        Log.i(TAG, "Texture format: astc=$hasAstc, etc2=$hasEtc2, selected=${selected.name.lowercase()}")
        return selected
    }

    /**
     * Splits the relative path at the last slash. "textures/a/b.bpc" becomes name "b.bpc" and path
     * "textures/a/", while "gui.bpc" becomes name "gui.bpc" and path "". The crc value is stored
     * as its decimal string.
     */
    private fun PatchFileEntry.toCompatHashEntry(): HashEntry {
        val normalized = buildRelativePath(this)
        val name = normalized.substringAfterLast('/')
        val dir = normalized.substringBeforeLast('/', missingDelimiterValue = "")
        return HashEntry(
            hash = crc_xxhashct.toString(),
            name = name,
            path = if (dir.isNotBlank()) "$dir/" else "",
            size = filesize
        )
    }

    /**
     * Trims, drops leading slashes, then removes one "files/" prefix. "/files/mesh/x.bpc" becomes
     * "mesh/x.bpc", and "files/files/x" becomes "files/x". Backslashes are not converted here,
     * unlike normalizePatchPath.
     */
    private fun buildRelativePath(entry: PatchFileEntry): String {
        val normalizedPath = entry.path.trim().trimStart('/')
        return normalizedPath.removePrefix("files/")
    }

    /**
     * Candidate roots are baseDir, baseDir/NEIZZIR, its parent and parent/NEIZZIR, in that order,
     * and the path separator is adapted to the platform. For /a/b this gives /a/b, /a/b/NEIZZIR,
     * /a and /a/NEIZZIR. For /a/NEIZZIR the duplicates collapse to /a/NEIZZIR and /a.
     */
    private fun buildCandidateFiles(baseDir: File, rel: String): List<File> {
        val relNormalized = rel.replace('/', File.separatorChar)
        val roots = listOfNotNull(
            baseDir,
            baseDir.takeIf { !it.name.equals("NEIZZIR", ignoreCase = true) }?.let { File(it, "NEIZZIR") },
            baseDir.parentFile,
            baseDir.parentFile?.let { File(it, "NEIZZIR") }
        )

        return roots
            .distinctBy { it.absolutePath }
            .map { File(it, relNormalized) }
            .distinctBy { it.absolutePath }
    }

    /**
     * When baseDir is itself named NEIZZIR, its parent is treated as the cache root. A root
     * directory with no parent falls back to baseDir.
     */
    private fun cacheRoot(baseDir: File): File {
        return if (baseDir.name.equals("NEIZZIR", ignoreCase = true)) {
            baseDir.parentFile ?: baseDir
        } else {
            baseDir
        }
    }


    /**
     * Non-default URLs are queried directly, and anything else uses the shared router. A download
     * that does not parse counts as a failed endpoint, so the next one is tried. Returns null when
     * no endpoint yields a parsable index.
     */
    private suspend fun fetchPatchIndex(): PatchIndex? {
        if (
            primaryPatchIndexUrl != "https://primary.example/patch_index.json" ||
            fallbackPatchIndexUrl != "https://fallback.example/patch_index.json"
        ) {
            // Identical URLs are tried only once. The first endpoint whose body parses is returned
            // immediately.
            val endpoints = listOf(primaryPatchIndexUrl, fallbackPatchIndexUrl).distinct()
            var lastErrorMessage: String? = null
            for (url in endpoints) {
                try {
                    Log.i(TAG, "Trying patch_index endpoint: $url")
                    val request = Request.Builder().url(url).get().build()
                    // use closes the response on every path. A non-2xx status or a missing body
                    // throws, and the catch below records it and moves on.
                    val body = httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) error("patch_index HTTP ${response.code}")
                        response.body?.string() ?: error("Empty patch_index response")
                    }
                    val parsed = parsePatchIndex(body)
                    Log.i(TAG, "patch_index endpoint succeeded: $url")
                    return parsed
                } catch (e: Exception) {
                    lastErrorMessage = "${e.javaClass.simpleName}: ${e.message}"
                    Log.w(TAG, "patch_index endpoint failed: $url | $lastErrorMessage")
                }
            }

            Log.w(TAG, "All patch_index endpoints failed, lastError=${lastErrorMessage}")
            return null
        }

        // The router is limited to 8 MiB responses. Its validator accepts only bytes that parse as
        // a patch_index, and a successful result is parsed a second time to build the value. A
        // Success with a null value also yields null.
        return when (
            val result = NetworkRuntime.router.getBytes(
                group = EndpointGroup.PATCH_INDEX,
                path = "/patch_index.json",
                maxBytes = 8L * 1024L * 1024L,
                validator = { bytes ->
                    runCatching { parsePatchIndex(String(bytes, Charsets.UTF_8)) }.isSuccess
                }
            )
        ) {
            is NetworkResult.Success -> result.value?.let { parsePatchIndex(String(it, Charsets.UTF_8)) }
            else -> null
        }
    }

    /**
     * Throws IllegalArgumentException when files is missing or empty, when hash_commit is blank,
     * or when no element of files is a JSON object; org.json adds its own exceptions for malformed
     * text. Missing optional fields take defaults: rule_file "base", numbers 0, is_remove false.
     */
    private fun parsePatchIndex(text: String): PatchIndex {
        val root = JSONObject(text)
        val filesJson = root.optJSONArray("files")
            ?: throw IllegalArgumentException("patch_index does not contain a files array")
        val hashCommit = root.optString("hash_commit").takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("patch_index does not contain hash_commit")
        if (filesJson.length() == 0) throw IllegalArgumentException("patch_index contains no files")
        val files = buildList {
            for (index in 0 until filesJson.length()) {
                // Non-object array elements are skipped. An object without path is still kept with
                // an empty path, which later checks skip.
                val item = filesJson.optJSONObject(index) ?: continue
                add(
                    PatchFileEntry(
                        path = item.optString("path"),
                        rule_file = item.optString("rule_file", "base"),
                        crc_xxhashct = item.optLong("crc_xxhashct", 0L),
                        filesize = item.optLong("filesize", 0L),
                        link = item.optString("link").takeIf { it.isNotBlank() },
                        is_remove = item.optBoolean("is_remove", false)
                    )
                )
            }
        }
        if (files.isEmpty()) throw IllegalArgumentException("patch_index contains no valid file entries")

        // The patches array is optional. Transitions with a blank initial or final commit, and
        // changes with a blank path, are dropped silently instead of failing the parse.
        val patches = buildList {
            val patchesJson = root.optJSONArray("patches")
            if (patchesJson != null) {
                for (patchIndex in 0 until patchesJson.length()) {
                    val patch = patchesJson.optJSONObject(patchIndex) ?: continue
                    val initial = patch.optString("hash_commit_initial").takeIf { it.isNotBlank() } ?: continue
                    val final = patch.optString("hash_commit_final").takeIf { it.isNotBlank() } ?: continue
                    val subpatches = buildList {
                        val subpatchesJson = patch.optJSONArray("subpatches")
                        if (subpatchesJson != null) {
                            for (subpatchIndex in 0 until subpatchesJson.length()) {
                                val subpatch = subpatchesJson.optJSONObject(subpatchIndex) ?: continue
                                val changes = buildList {
                                    val changesJson = subpatch.optJSONArray("files")
                                    if (changesJson != null) {
                                        for (changeIndex in 0 until changesJson.length()) {
                                            val change = changesJson.optJSONObject(changeIndex) ?: continue
                                            val path = change.optString("path").takeIf { it.isNotBlank() } ?: continue
                                            add(
                                                PatchFileChange(
                                                    path = path,
                                                    crc_xxhashct = change.optLong("crc_xxhashct", 0L),
                                                    filesize = change.optLong("filesize", 0L),
                                                    is_diff = change.optBoolean("is_diff", false),
                                                    is_remove = change.optBoolean("is_remove", false),
                                                    size_after_apply = change.optLong("size_after_apply", 0L),
                                                    size_before_apply = change.optLong("size_before_apply", 0L)
                                                )
                                            )
                                        }
                                    }
                                }
                                add(
                                    PatchSubpatch(
                                        files = changes,
                                        rule_file = subpatch.optString("rule_file", "base")
                                    )
                                )
                            }
                        }
                    }
                    add(
                        PatchTransition(
                            hash_commit_initial = initial,
                            hash_commit_final = final,
                            subpatches = subpatches
                        )
                    )
                }
            }
        }

        return PatchIndex(
            files = files,
            hash_commit = hashCommit,
            link = root.optString("link").takeIf { it.isNotBlank() },
            patches = patches
        )
    }

    /**
     * Reads whitelist.txt from baseDir, not cacheRoot. Each line is trimmed; blank lines and lines
     * starting with # are skipped, and entries are lowercased. A read error is logged and treated
     * as an empty whitelist.
     */
    private fun loadUserWhitelist(baseDir: File): Set<String> {
        val whitelistFile = File(baseDir, "whitelist.txt")
        if (!whitelistFile.exists()) return emptySet()

        return try {
            whitelistFile.readLines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { it.lowercase() }
                .toSet()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read whitelist.txt", e)
            emptySet()
        }
    }
}

private const val DATE_MARKER_PREFIX = "date_marker_"

/**
 * Unlike buildRelativePath, backslashes are converted before leading slashes are stripped. For
 * example, "\files\a.bpc" becomes "/files/a.bpc" and then "a.bpc".
 */
private fun normalizePatchPath(path: String): String {
    return path
        .trim()
        .replace('\\', '/')
        .trimStart('/')
        .removePrefix("files/")
}

/**
 * Accepts a name with or without the date_marker_ prefix and needs at least three
 * underscore-separated parts. Only the first part (build number) and the last part (timestamp) are
 * read, and both must be non-negative integers. For "date_marker_12_x_1700", raw is "12_x_1700",
 * buildNumber 12 and timestamp 1700, while "12_1700" returns null.
 */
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

/**
 * Equal strings are EXACT even if they cannot be parsed. Otherwise both must parse, and the order
 * comes from ParsedCacheCommit's comparison. Two different strings that compare as equal give
 * UNKNOWN, not EXACT.
 */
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

/**
 * Names without the prefix or with an unparsable commit are ignored. The greatest commit under
 * ParsedCacheCommit's ordering wins, and its raw form is returned without the prefix; with no
 * valid marker the result is null.
 */
internal fun selectNewestCacheCommit(markerNames: Iterable<String>): String? {
    return markerNames
        .asSequence()
        .filter { it.startsWith(DATE_MARKER_PREFIX) }
        .mapNotNull { parseCacheCommit(it) }
        .maxOrNull()
        ?.raw
}

/**
 * The rule is matched case-insensitively with Locale.ROOT. Any rule not listed, including a blank
 * one, is excluded. For example, "ASTC" is kept under the ASTC profile and dropped under ETC2.
 */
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
    // hash_commit is checked for null, but the local commit is never compared with a parsed form,
    // only with the plain string.
    val remoteCommit = patchIndex.hash_commit
        ?: return HistoricalSnapshotResolution.Failure("CDN manifest does not contain hash_commit")

    // The map is keyed by normalized path, so a later duplicate entry replaces an earlier one
    // while keeping the first insertion position.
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

    // Each step must find exactly one transition ending at the cursor. Zero or several candidates
    // end the walk with a Failure instead of guessing a branch.
    val transitionsByFinal = patchIndex.patches.groupBy(PatchTransition::hash_commit_final)
    val visitedCommits = linkedSetOf<String>()
    val historicalTransitions = mutableListOf<PatchTransition>()
    var cursor = remoteCommit

    while (cursor != localCommit) {
        // visitedCommits stops a loop such as A->B, B->A that never reaches the local commit.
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

        // Each change is verified against the snapshot as it stands after the later transitions
        // have been reversed, and then rewritten to its earlier state. Processing order within a
        // transition matters when two changes touch the same path.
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
                // A change with is_remove counts as size 0 after the patch, so the path must then
                // be absent. For example, a change with size_after_apply 120 requires the current
                // entry to be exactly 120 bytes; otherwise the history is rejected.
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

                // A size_before_apply of 0 means the file did not exist before the patch, so it is
                // dropped from the snapshot. Otherwise the entry takes the subpatch rule, a zero
                // hash and size_before_apply as its size. For example, 120 after and 100 before
                // leaves an expected size of 100 at the earlier commit.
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
        // Moves one step back in history. For remote C with patches B->C and A->B, the cursor goes
        // C, B, A, and the loop stops when it equals the local commit.
        cursor = transition.hash_commit_initial
    }

    return HistoricalSnapshotResolution.Success(snapshot.values.toList(), historicalTransitions)
}
