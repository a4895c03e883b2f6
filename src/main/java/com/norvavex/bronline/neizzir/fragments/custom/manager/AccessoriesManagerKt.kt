/*
 * Converts dp to whole pixels by screen density, truncating fractions: 3 dp at density 1.5 gives
 * 4.
 */
@file:JvmName("AccessoriesManagerKt")

package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context

internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
