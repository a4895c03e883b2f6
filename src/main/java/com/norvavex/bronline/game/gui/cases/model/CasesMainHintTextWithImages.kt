/*
 * Holds the content of a cases hint as immutable fields, each defaulting to empty text or null, so
 * callers set only the parts they have.
 */
package com.norvavex.bronline.game.gui.cases.model

import android.graphics.Bitmap
import androidx.compose.ui.text.AnnotatedString
import com.norvavex.bronline.game.core.extension.empty

data class CasesMainHintTextWithImages(
    val image: Bitmap? = null,
    val title: String = String.empty(),
    val text1: AnnotatedString = AnnotatedString(String.empty()),
    val text2: AnnotatedString = AnnotatedString(String.empty()),
    val text3: AnnotatedString? = null,
    val bottomText: String = String.empty()
)
