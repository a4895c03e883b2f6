/*
 * Restores the stock node values into both the editor fields and the config's node array, then
 * saves the config and announces the reset.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.widget.EditText
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal suspend fun resetHitbox(
    scope: CoroutineScope,
    editTriples: List<Triple<EditText, EditText, EditText>>,
    nodes: JSONArray,
    context: Context,
    file: File,
    json: JSONObject
) {
    val defaults = HitboxConfigManager.getStockNodes()
    // Only indexes present in all three are reset: with 5 stock nodes, 4 rows and 6 config nodes,
    // nodes 0 to 3 change and nodes 4 and 5 keep their values.
    val safeCount = minOf(defaults.length(), editTriples.size, nodes.length())
    for (i in 0 until safeCount) {
        val sd = defaults.getJSONObject(i)
        val (edtX, edtZ, edtR) = editTriples[i]

        val defX = sd.getDouble("n3")
        val defZ = sd.getDouble("n4")
        val defR = sd.getDouble("n5")

        edtX.setText(defX.toString())
        edtZ.setText(defZ.toString())
        edtR.setText(defR.toString())

        // n1 and n2 have no editor field, so they are restored only here, in the node itself.
        nodes.getJSONObject(i)
            .put("n1", sd.getInt("n1"))
            .put("n2", sd.getInt("n2"))
            .put("n3", defX)
            .put("n4", defZ)
            .put("n5", defR)
    }
    // A failed save is ignored; the toast is shown either way
    runCatching {
        HitboxConfigManager.saveJsonIO(context, file, json)
    }
    NeizzirToast.show(context, "Сброшено", Toast.LENGTH_SHORT)
}
