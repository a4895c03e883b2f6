/*
 * Quantity picker for items. showDialog opens an AlertDialog with a numeric field filled in with
 * the item's full count. On OK, it clamps the entry and passes it to the callback together with
 * the slot.
 */
package com.norvavex.bronline.game.gui.centralmarket

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import android.widget.EditText
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.utils.buildTypeMerge
import com.norvavex.bronline.game.gui.inventory.data.InvItems

/** Asks how many of an item (of the slot given) to take; [onApply] gets the slot and the count, 1 to all. */
class ChangeValueDialog(private val context: Context, private val onApply: (slot: Int, value: Int) -> Unit) {

    fun showDialog(item: InvItems, slot: Int, render: Bitmap?) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Filled in with the whole stack, so pressing OK without editing takes all of it.
            setText(item.itemsValue.toString())
        }
        // An empty or unreadable entry counts as 1. The value is clamped to 1 up to itemsValue, so
        // entering 50 with 12 in stock gives 12. The title follows the build's distribution
        // through buildTypeMerge.
        AlertDialog.Builder(context)
            .setTitle(buildTypeMerge(item._name, item._nameStore))
            .setIcon(render?.let { BitmapDrawable(context.resources, it) })
            .setView(input)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                onApply(slot, (input.text.toString().toIntOrNull() ?: 1).coerceIn(1, item.itemsValue))
            }
            .show()
    }
}
