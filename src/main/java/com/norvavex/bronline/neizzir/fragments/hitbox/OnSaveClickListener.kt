package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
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
