/*
 * Turns a JSON file listing into grouped custom items. parseFiles reads the listing into
 * RemoteCustomFile entries. buildItems keeps the entries under one remote folder, groups them by
 * their first subfolder, and fills each item's preview, logo, video, info and install fields
 * through the private selectors. Selection compares file names case-insensitively and extensions
 * in lowercase, both taken from the last path segment. fileUrl, relativePath and imagePaths are
 * standalone helpers for paths or items.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import org.json.JSONObject

object RemoteCustomIndex {

    fun parseFiles(json: String): List<RemoteCustomFile> {
        val files = JSONObject(json).getJSONArray("files")
        return buildList(files.length()) {
            for (index in 0 until files.length()) {
                // Entries may be bare strings or objects. Objects without sha1 or size get an
                // empty sha1 and a size of -1, and any other JSON value falls back to its toString
                // as the path.
                val item = files.get(index)
                add(
                    when (item) {
                        is String -> RemoteCustomFile(path = item)
                        is JSONObject -> RemoteCustomFile(
                            path = item.getString("path"),
                            sha1 = item.optString("sha1", ""),
                            size = item.optLong("size", -1L)
                        )
                        else -> RemoteCustomFile(path = item.toString())
                    }
                )
            }
        }
    }

    fun buildItems(remotePath: String, files: List<RemoteCustomFile>): List<RemoteCustomItem> {
        // Trimming slashes lets "skins/" and "/skins" pick the same selector branches and build
        // the same prefix.
        val normalizedRemotePath = remotePath.trim('/')

        val prefix = "$normalizedRemotePath/"

        // Files sitting directly under the prefix, such as "skins/readme.txt", have no further
        // slash, so they get a blank key and filterKeys drops them. The resulting items put
        // numeric ids first, highest first (12 before 3). Non-numeric ids map to Int.MIN_VALUE, so
        // they come last and are ordered by their text.
        return files
            .filter { it.path.startsWith(prefix) }
            // The item id is the first path segment below the remote prefix.
            .groupBy { file ->
                file.path
                    .removePrefix(prefix)
                    .substringBefore('/', missingDelimiterValue = "")
            }
            .filterKeys { it.isNotBlank() }
            .map { (itemId, itemFiles) ->
                val sortedFiles = itemFiles.sortedBy { it.path }

                // Because files are sorted by path, every firstOrNull pick below is the same
                // whatever order the listing had.
                RemoteCustomItem(
                    id = itemId,
                    remotePath = normalizedRemotePath,
                    files = sortedFiles,
                    previewPath = selectPreviewPath(normalizedRemotePath, sortedFiles),
                    logoPath = selectLogoPath(normalizedRemotePath, sortedFiles),
                    videoPath = sortedFiles
                        .firstOrNull { it.path.fileName().equals("video.mp44", ignoreCase = true) }
                        ?.path,
                    infoPath = sortedFiles
                        .firstOrNull { it.path.fileName().equals("info.json", ignoreCase = true) }
                        ?.path,
                    installPaths = selectInstallFiles(normalizedRemotePath, sortedFiles)
                )
            }
            .sortedWith(
                compareByDescending<RemoteCustomItem> { it.id.toIntOrNull() ?: Int.MIN_VALUE }
                    .thenBy { it.id }
            )
    }

    fun fileUrl(path: String): String {
        // Leading slashes are removed so the path joins the fixed base without a doubled
        // separator.
        return "https://cdn.files.example/api/fetch_file/${path.trimStart('/')}"
    }

    fun relativePath(
        remotePrefix: String,
        path: String
    ): String {
        // A blank prefix becomes empty, which forces the else branch. For example,
        // relativePath("", "a/b.png") returns "b.png".
        val prefix = remotePrefix.trim('/').takeIf { it.isNotBlank() }?.let { "$it/" } ?: ""
        return if (prefix.isNotEmpty() && path.startsWith(prefix)) {
            path.removePrefix(prefix)
        } else {
            // A path outside the prefix keeps only its last segment: with prefix "skins",
            // "other/x/y.btx" gives "y.btx", while "skins/7/a.btx" gives "7/a.btx".
            path.substringAfterLast('/')
        }
    }

    fun imagePaths(item: RemoteCustomItem): List<String> {
        // Extensions are lowercased before the check, so "A.PNG" matches. The result keeps the
        // item's sorted file order.
        return item.files
            .filter { it.path.extension() in setOf("png", "pngg", "jpg", "jpgg", "jpeg") }
            .map { it.path }
    }

    private fun selectLogoPath(
        remotePath: String,
        files: List<RemoteCustomFile>
    ): String? {
        // Only the listed folders look for a logo. Any other folder returns null before scanning
        // files.
        val logoName = when (remotePath) {
            "models",
            "accessories",
            "skins",
            "gunpuck",
            "modules" -> ""

            else -> null
        } ?: return null

        return files.firstOrNull { it.path.fileName().equals(logoName, ignoreCase = true) }?.path
    }

    private fun selectPreviewPath(
        remotePath: String,
        files: List<RemoteCustomFile>
    ): String? {
        val namedPreview = when (remotePath) {
            "models",
            "accessories",
            "scopes",
            "blood",
            "fonts",
            "skins",
            "gunpuck",
            "modules" -> "preview.pngg"

            else -> null
        }

        // A found named preview leaves the whole function through the non-local return inside let.
        // Otherwise control falls through to the buttons check.
        namedPreview?.let { name ->
            files
                .firstOrNull { it.path.fileName().equals(name, ignoreCase = true) }
                ?.let { return it.path }
        }

        // buttons has no named preview, so it uses its first image in path order. Every other
        // folder without a named match yields null.
        return if (remotePath == "buttons") {
            files.firstOrNull { it.path.extension() in setOf("png", "pngg", "jpg", "jpgg", "jpeg") }?.path
        } else {
            null
        }
    }

    private fun selectInstallFiles(
        remotePath: String,
        files: List<RemoteCustomFile>
    ): List<RemoteCustomFile> {
        // Each folder has its own install rule. scopes and anim share one branch, which checks
        // remotePath again to choose the wanted file name. Unknown folders install nothing.
        return when (remotePath) {
            "models",
            "skins",
            "gunpuck" -> files.filter { it.path.extension() in setOf("btx", "mod", "cls") }
            "accessories" -> files.filter { path ->
                path.path.extension() == "btx" || path.path.fileName().equals("skin.mod", ignoreCase = true)
            }
            "scopes",
            "anim" -> files.filter { it.path.fileName().lowercase() == if (remotePath == "scopes") "sitem16.btx" else "ped.ani" }
            "sounds" -> files.filter { path ->
                path.path.fileName().lowercase() in setOf("sound_1.mp3", "sound_2.mp3", "sound_3.mp3")
            }
            "blood" -> files.filter { path ->
                path.path.fileName().lowercase() in setOf("particle.cfg", "bloodsplat2.btx")
            }
            "fonts" -> files.filter { it.path.fileName().equals("arial.ttf", ignoreCase = true) }
            "genrl" -> files.filter { path ->
                val name = path.path.fileNameWithoutExtension().lowercase()
                // The name is lowercased here and extension() already lowercases, so
                // "Sound_021.WAV" matches.
                val extension = path.path.extension()
                (name == "sound_021" && extension in setOf("mp3", "wav")) ||
                    (name == "sound_022" && extension in setOf("mp3", "wav")) ||
                    path.path.fileName().equals("GENERIC.bpc", ignoreCase = true)
            }
            "buttons" -> files.filter { it.path.extension() == "btx" }
            "modules" -> files.filter { path ->
                path.path.extension() == "so" || path.path.fileName().equals("info.json", ignoreCase = true)
            }
            else -> emptyList()
        }
    }

    private fun String.fileName(): String {
        // A path without a slash is returned whole.
        return substringAfterLast('/')
    }

    private fun String.fileNameWithoutExtension(): String {
        // A name without a dot is returned unchanged, since substringBeforeLast falls back to the
        // whole string.
        return fileName().substringBeforeLast('.')
    }

    private fun String.extension(): String {
        // Only the part after the last dot counts, so "a.tar.gz" gives "gz", and a name with no
        // dot has no extension.
        return fileName().substringAfterLast('.', "").lowercase()
    }
}
