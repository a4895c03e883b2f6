/*
 * Formats a Double to four decimals and drops trailing zeros, so 1.50 becomes 1.5 and 2.0 becomes
 * 2.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.annotation.SuppressLint
import java.util.Locale

@SuppressLint("UseKtx")
internal fun Double.pretty(): String = String.format(Locale.US, "%.4f", this)
    .trimEnd('0').trimEnd('.')
