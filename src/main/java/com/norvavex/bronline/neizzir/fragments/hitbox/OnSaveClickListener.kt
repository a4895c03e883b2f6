/*
 * Adapts a click to onSaveClick, which checks every editor row, copies the numbers into the node
 * array, lets the sanitizer adjust them and launches saveHitbox; parsing runs in the click itself,
 * and only the save runs in a coroutine.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class OnSaveClickListener(
    private val list: List<*>,
    private val context: Context,
    private val array: JSONArray,
    private val scope: CoroutineScope,
    private val file: File,
    private val json: JSONObject
) : View.OnClickListener {
    override fun onClick(v: View) {
        onSaveClick(list, context, array, scope, file, json, v)
    }
}

/** Reads the editor's rows into [array], repairs invalid values and saves the config. */
@Suppress("UNCHECKED_CAST")
internal fun onSaveClick(
    list: List<*>,
    context: Context,
    array: JSONArray,
    scope: CoroutineScope,
    file: File,
    json: JSONObject,
    v: View
) {
    val widgets = list as List<Triple<EditText, EditText, EditText>>
    // Row i is written into node i, so the array must have at least as many entries as there are
    // rows, or getJSONObject throws.
    widgets.forEachIndexed { i, (ex, ez, er) ->
        val nx = ex.text.toString().toDoubleOrNull()
        val nz = ez.text.toString().toDoubleOrNull()
        val nr = er.text.toString().toDoubleOrNull()
        // One unparsable field, such as "1,5" or an empty box, aborts the save and reports the
        // zero-based row; rows before it are already written into array.
        if (nx == null || nz == null || nr == null) {
            NeizzirToast.show(context, "Ошибка в данных строки $i", Toast.LENGTH_SHORT)
            return
        }
        array.getJSONObject(i).apply { put("n3", nx); put("n4", nz); put("n5", nr) }
    }

    val repairedBeforeSave = HitboxConfigManager.sanitizeNodes(array)
    // When the sanitizer changed values, the fields are refilled from array so the screen shows
    // what gets saved.
    if (repairedBeforeSave) {
        widgets.forEachIndexed { i, (ex, ez, er) ->
            val node = array.getJSONObject(i)
            ex.setText(node.getDouble("n3").toString())
            ez.setText(node.getDouble("n4").toString())
            er.setText(node.getDouble("n5").toString())
        }
    }
    scope.launch { saveHitbox(scope, context, repairedBeforeSave, file, json) }
}
