/*
 * Keeps the set of liked folder names in private shared preferences: it is read as a copy, changed
 * one name at a time, and written back whole.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.storage

import android.content.Context

object LikesStorage {
    private const val PREF = "app_prefs"
    private const val KEY = "liked_folders"

    fun getLiked(context: Context): MutableSet<String> {
        // The set that getStringSet returns must not be modified, so it is copied here, and
        // setLiked edits only that copy.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(KEY, mutableSetOf())?.toMutableSet() ?: LinkedHashSet()
    }

    fun setLiked(context: Context, folderName: String, liked: Boolean) {
        val all = getLiked(context)
        if (liked) all.add(folderName) else all.remove(folderName)
        saveLiked(context, all)
    }

    fun saveLiked(context: Context, liked: Set<String>) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, liked)
            .apply()
    }
}
