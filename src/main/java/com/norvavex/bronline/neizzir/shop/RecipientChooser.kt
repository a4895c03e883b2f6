/*
 * Builds a choice listener that writes the gift flag into a shared Ref, so every holder of that
 * Ref sees the latest selection.
 */
package com.norvavex.bronline.neizzir.shop

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal fun NeizzirShopDialog.recipientChooser(
    gift: Ref.BooleanRef,
    choices: LinearLayout,
    field: EditText,
    hint: TextView
): (Int) -> Unit {
    return { position ->
        // The second choice marks the order as a gift.
        gift.element = position == 1
        // Runs after the flag is set, so the refresh sees the new value.
        updateRecipient(choices, gift, field, hint)
    }
}
