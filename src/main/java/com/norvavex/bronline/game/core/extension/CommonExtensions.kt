/*
 * Small null, boolean, JSON and empty-text helpers for the game screens, often offered both as a
 * function and as a property.
 */
package com.norvavex.bronline.game.core.extension

import androidx.viewbinding.ViewBinding
import org.json.JSONArray

fun String.Companion.empty() = ""

/** The same empty text, as the screens also call it bare and on their view binding. */
fun empty() = String.empty()

@Suppress("UnusedReceiverParameter")
fun ViewBinding.empty() = String.empty()

fun Any?.isNull() = this == null

fun Boolean?.isTrue() = this == true

/**
 * The JvmName keeps this getter from having the same JVM signature as the isNull() function above.
 */
val Any?.isNull: Boolean
    @JvmName("isNullProperty") get() = this == null

val Boolean?.isTrue: Boolean
    @JvmName("isTrueProperty") get() = this == true

inline fun Boolean.ifTrue(block: () -> Unit) {
    if (this) block()
}

fun Int?.getOrZero() = this ?: 0

val Int?.orZero: Int
    @JvmName("orZeroProperty") get() = this ?: 0

/** The game's packets mark "no" / "not available" with a negative value. */
fun Int.isNegativeCommand() = this < 0

fun Int.isNotNegativeCommand() = !isNegativeCommand()

/**
 * These copy element by element, so an empty array gives an empty list. getInt throws
 * JSONException on an element it can't read as a number.
 */
fun JSONArray.toMutableIntList(): MutableList<Int> = MutableList(length()) { getInt(it) }

fun JSONArray.toMutableStringList(): MutableList<String> = MutableList(length()) { getString(it) }
