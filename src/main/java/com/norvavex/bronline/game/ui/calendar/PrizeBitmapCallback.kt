/*
 * Provides a bitmap callback that accepts a nullable bitmap and ignores it.
 */
package com.norvavex.bronline.game.ui.calendar

import android.graphics.Bitmap
import kotlin.jvm.functions.Function1

private object PrizeBitmapCallback : Function1<Bitmap?, Unit> {
    override fun invoke(bitmap: Bitmap?) {}
}
