/*
 * Adapts a view click to onResetClick, which launches resetHitbox on the given scope, so the reset
 * and its save run in a coroutine rather than inside the click callback.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.view.View
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class OnResetClickListener(
    private val scope: CoroutineScope,
    private val list: List<*>,
    private val array: JSONArray,
    private val context: Context,
    private val file: File,
    private val json: JSONObject
) : View.OnClickListener {
    override fun onClick(v: View) {
        onResetClick(scope, list, array, context, file, json, v)
    }
}

/** Puts the stock nodes back into the editor's rows and the config, and saves it. */
@Suppress("UNCHECKED_CAST")
internal fun onResetClick(
    scope: CoroutineScope,
    list: List<*>,
    array: JSONArray,
    context: Context,
    file: File,
    json: JSONObject,
    v: View
) {
    // The cast is unchecked: a list element that is not a Triple of EditText fails only when
    // resetHitbox reads it, inside this coroutine.
    scope.launch {
        resetHitbox(scope, list as List<Triple<EditText, EditText, EditText>>, array, context, file, json)
    }
}
