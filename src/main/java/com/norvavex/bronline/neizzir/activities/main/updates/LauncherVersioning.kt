/*
 * Parses version text: the first non-blank line is the version, and the local version comes from a
 * raw resource.
 */
package com.norvavex.bronline.neizzir.activities.main.updates

import android.content.Context
import com.norvavex.bronline.R

fun parseRemoteUpdateInfo(rawText: String): RemoteUpdateInfo? {
    val lines = rawText.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toList()
    val version = lines.firstOrNull()?.let(LauncherVersion::parse) ?: return null
    // Only an exact "1" on the second non-blank line marks the update mandatory.
    val mandatory = lines.getOrNull(1) == "1"
    return RemoteUpdateInfo(version, mandatory)
}

fun parseLocalLauncherVersion(rawText: String): LauncherVersion? {
    val version = rawText.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() } ?: return null
    return LauncherVersion.parse(version)
}

fun readLocalLauncherVersion(context: Context): LauncherVersion? =
    context.resources.openRawResource(R.raw.version).bufferedReader(charset = Charsets.UTF_8).use {
        parseLocalLauncherVersion(it.readText())
    }

fun readLocalLauncherVersionText(context: Context): String =
    readLocalLauncherVersion(context)?.raw ?: "N/A"
