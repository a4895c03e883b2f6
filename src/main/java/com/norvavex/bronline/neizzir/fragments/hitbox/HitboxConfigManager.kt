package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

import java.io.File

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HitboxConfigManager {

    const val FILE_NAME = "hitbox.json"
    private const val EPS = 0.005
    private const val INITIAL_PERCENT = 20

    private data class HitboxNode(
        val n1: Int,
        val n2: Int,
        val n3: Double,
        val n4: Double,
        val n5: Double
    )

    // Описание хитбоксов по игре
    private val stockNodes: List<HitboxNode> = listOf(
        HitboxNode(2,  6,  0.0,   0.05,  0.15),
        HitboxNode(1,  0,  0.0,   0.15,  0.2),
        HitboxNode(1,  0,  0.0,  -0.05,  0.25),
        HitboxNode(1,  1,  0.0,  -0.25,  0.25),
        HitboxNode(3,  2,  0.03, -0.05,  0.16),
        HitboxNode(4,  3, -0.03, -0.05,  0.16),
        HitboxNode(12, 4,  0.0,   0.15,  0.2),
        HitboxNode(11, 5,  0.0,   0.15,  0.2),
        HitboxNode(9,  4,  0.0,   0.15,  0.15),
        HitboxNode(10, 5,  0.0,   0.15,  0.15)
    )

    // Ошибочная раскладка узлов из старых конфигов, которую нужно мигрировать
    private val legacyBrokenNodes: List<HitboxNode> = listOf(
        HitboxNode(2, 0, 0.03, 0.05, 0.15),
        HitboxNode(1, 1, 0.03, 0.15, 0.2),
        HitboxNode(1, 1, 0.03, -0.05, 0.25),
        HitboxNode(1, 2, 0.03, -0.25, 0.25),
        HitboxNode(3, 3, 0.03, -0.05, 0.16),
        HitboxNode(4, 4, -0.03, -0.05, 0.16),
        HitboxNode(5, 5, 0.03, 0.15, 0.2),
        HitboxNode(6, 6, 0.03, 0.15, 0.2),
        HitboxNode(7, 5, 0.03, 0.15, 0.15),
        HitboxNode(8, 6, 0.03, 0.15, 0.15)
    )

    private val validPedNodes: Set<Int> = stockNodes.map { it.n1 }.toSet()
    private val validPieceTypes: Set<Int> = stockNodes.map { it.n2 }.toSet()

    private fun buildNodeJson(node: HitboxNode, radius: Double = node.n5): JSONObject {
        return JSONObject()
            .put("n1", node.n1)
            .put("n2", node.n2)
            .put("n3", node.n3)
            .put("n4", node.n4)
            .put("n5", radius)
    }

    private fun buildStockRoot(scaleFactor: Double = 1.0): JSONObject {
        val newNodes = JSONArray()
        for (node in stockNodes) {
            newNodes.put(buildNodeJson(node, node.n5 * scaleFactor))
        }
        return JSONObject().put("nodes", newNodes)
    }

    private fun readFiniteDouble(node: JSONObject, key: String): Double? {
        val raw = node.opt(key) as? Number ?: return null
        val value = raw.toDouble()
        return value.takeIf { it.isFinite() }
    }

    private fun readFiniteInt(node: JSONObject, key: String): Int? {
        val raw = node.opt(key) as? Number ?: return null
        val value = raw.toDouble()
        if (!value.isFinite()) return null
        val intValue = value.toInt()
        return intValue.takeIf { intValue.toDouble() == value }
    }

    private fun isLegacyBrokenPattern(nodes: JSONArray): Boolean {
        if (nodes.length() < legacyBrokenNodes.size) return false

        for (i in legacyBrokenNodes.indices) {
            val node = nodes.optJSONObject(i) ?: return false
            val expected = legacyBrokenNodes[i]

            val n1 = readFiniteInt(node, "n1") ?: return false
            if (n1 != expected.n1) return false

            val n2 = readFiniteInt(node, "n2") ?: return false
            if (n2 != expected.n2) return false

            val n3 = readFiniteDouble(node, "n3") ?: return false
            if (abs(n3 - expected.n3) > EPS) return false

            val n4 = readFiniteDouble(node, "n4") ?: return false
            if (abs(n4 - expected.n4) > EPS) return false
        }

        return true
    }

    val stockJsonString: String
        get() = buildStockRoot().toString(4)

    fun getStockNodes(): JSONArray = buildStockRoot().getJSONArray("nodes")

    fun buildScaledJson(percent: Int): String {
        val p = percent.coerceIn(0, 100)
        val factor = 1.0 + (p / 100.0)
        return buildStockRoot(factor).toString(4)
    }

    suspend fun ensureExistsIO(
        context: Context,
        initialPercent: Int = INITIAL_PERCENT
    ) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(
            MemoryUtils.getPrefsFileName(context),
            Context.MODE_PRIVATE
        )
        val file = File(context.noBackupFilesDir, FILE_NAME)
        val hasPercent = prefs.contains("hitbox_radius_scale")
        val needWrite = !(file.exists() && hasPercent)
        if (needWrite) {
            file.writeText(buildScaledJson(initialPercent))
            prefs.edit().putInt("hitbox_radius_scale", initialPercent).apply()
        }
    }

    suspend fun readJsonIO(context: Context): Pair<File, JSONObject> =
        withContext(Dispatchers.IO) {
            ensureExistsIO(context)
            val file = File(context.noBackupFilesDir, FILE_NAME)
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val changed = json.optJSONArray("nodes")
                ?.let { nodes -> sanitizeNodes(nodes) }
                ?: false
            if (changed) {
                file.writeText(json.toString(4))
                copyToExternalIO(context)
            }
            file to json
        }

    suspend fun writeJsonIO(file: File, jsonText: String) =
        withContext(Dispatchers.IO) { file.writeText(jsonText) }

    suspend fun saveJsonIO(context: Context, file: File, json: JSONObject) {
        val s = json.toString(4)
        writeJsonIO(file, s)
        copyToExternalIO(context)
    }

    suspend fun copyToExternalIO(context: Context) = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val src = File(appCtx.noBackupFilesDir, FILE_NAME)
        if (!src.exists()) return@withContext
        val dstDir = File(MemoryUtils.getExternalFilesDir(appCtx), MemoryUtils.FILES_BL_SUBDIR)
        dstDir.mkdirs()
        val dst = File(dstDir, FILE_NAME)
        src.copyTo(dst, overwrite = true)
    }

    fun prepareImport(jsonText: String): Pair<JSONObject, Boolean> {
        val json = try {
            JSONObject(jsonText.removePrefix("\uFEFF"))
        } catch (_: Exception) {
            throw IllegalArgumentException("Это не hitbox.json: файл не читается как JSON")
        }

        val nodes = json.optJSONArray("nodes")
        require(nodes != null && nodes.length() >= stockNodes.size) {
            "Это не hitbox.json: нужен список nodes из ${stockNodes.size} узлов"
        }

        return json to sanitizeNodes(nodes)
    }

    fun sanitizeNodes(nodes: JSONArray): Boolean {
        var changed = false
        val count = minOf(nodes.length(), stockNodes.size)
        val migrateLegacy = isLegacyBrokenPattern(nodes)

        for (i in 0 until count) {
            val canonical = stockNodes[i]
            val node = nodes.optJSONObject(i)

            if (node == null) {
                nodes.put(i, buildNodeJson(canonical))
                changed = true
                continue
            }

            if (migrateLegacy) {
                val preservedRadius = readFiniteDouble(node, "n5")
                node.put("n1", canonical.n1)
                    .put("n2", canonical.n2)
                    .put("n3", canonical.n3)
                    .put("n4", canonical.n4)
                    .put("n5", preservedRadius
                        ?.takeIf { it > 0.0 }
                        ?: canonical.n5)
                changed = true
                continue
            }

            val n1 = readFiniteInt(node, "n1")
            if (n1 == null || n1 !in validPedNodes) {
                node.put("n1", canonical.n1)
                changed = true
            }

            val n2 = readFiniteInt(node, "n2")
            if (n2 == null || n2 !in validPieceTypes) {
                node.put("n2", canonical.n2)
                changed = true
            }

            if (readFiniteDouble(node, "n3") == null) {
                node.put("n3", canonical.n3)
                changed = true
            }
            if (readFiniteDouble(node, "n4") == null) {
                node.put("n4", canonical.n4)
                changed = true
            }

            val n5 = readFiniteDouble(node, "n5")
            if (n5 == null || n5 <= 0.0) {
                node.put("n5", canonical.n5)
                changed = true
            }
        }

        return changed
    }

    suspend fun repairConfigIfNeededIO(
        context: Context,
        initialPercent: Int = INITIAL_PERCENT
    ): Boolean = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val file = File(appCtx.noBackupFilesDir, FILE_NAME)
        if (!file.exists() || !file.canRead() || file.length() <= 0L) return@withContext false
        try {
            readJsonIO(context)
        } catch (_: JSONException) {
            // A file that is no longer JSON is written anew at the initial percent.
            file.delete()
            ensureExistsIO(appCtx, initialPercent)
            copyToExternalIO(appCtx)
        }
        scaleHitboxFilesToPercent(appCtx, target = initialPercent)
    }

    /**
     * Rescales every radius to [target] percent over stock when the file was written at another
     * percent. Returns true when the files were rewritten.
     */
    private suspend fun scaleHitboxFilesToPercent(context: Context, target: Int): Boolean {
        val prefs = context.getSharedPreferences(MemoryUtils.getPrefsFileName(context), Context.MODE_PRIVATE)
        if (prefs.getInt("hitbox_radius_scale", -1) == target) return false
        val (file, json) = readJsonIO(context)
        val nodes = json.getJSONArray("nodes")
        val factor = 1.0 + (target.coerceIn(0, 100) / 100.0)
        for (i in 0 until minOf(nodes.length(), stockNodes.size)) {
            nodes.getJSONObject(i).put("n5", stockNodes[i].n5 * factor)
        }
        saveJsonIO(context, file, json)
        prefs.edit().putInt("hitbox_radius_scale", target).apply()
        return true
    }

    fun initOnAppStart(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            ensureExistsIO(context)
            repairConfigIfNeededIO(context)
        }
    }

    fun showEditor(context: Context) {
        val preloader = AlertDialog.Builder(context)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .create()
        preloader.show()

        val uiScope = CoroutineScope(Dispatchers.Main)
        uiScope.launch { showEditorBlock(context, preloader, uiScope) }
    }

    internal fun buildDialog(
        context: Context,
        file: File,
        json: JSONObject,
        scope: CoroutineScope
    ) {
        val nodes = json.getJSONArray("nodes")
        val names = listOf(
            "Голова",
            "Тело верхняя",
            "Тело нижняя",
            "Тело середина",
            "Верхн. лев. предплечье",
            "Верхн. прав. предплечье",
            "Нижняя лев. нога",
            "Нижняя прав. нога",
            "Нога левая",
            "Нога правая"
        )

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        val widgets = mutableListOf<Triple<EditText, EditText, EditText>>()

        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            val x = node.optDouble("n3", 0.0)
            val z = node.optDouble("n4", 0.0)
            val r = node.optDouble("n5", 0.0)

            container.addView(TextView(context).apply {
                text = names.getOrNull(i) ?: "Часть $i"
                setTextColor(Color.WHITE)
            })

            val etX = EditText(context).apply {
                setText(x.toString())
                inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
                hint = "x="
            }
            val etZ = EditText(context).apply {
                setText(z.toString())
                inputType = etX.inputType
                hint = "z="
            }
            val etR = EditText(context).apply {
                setText(r.toString())
                inputType = etX.inputType
                hint = "radius="
            }

            container.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(etX, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(etZ, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(etR, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            )
            widgets += Triple(etX, etZ, etR)
        }

        val scroll = ScrollView(context).apply { addView(container) }

        val wrapper = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ))
        }

        lateinit var dialog: AlertDialog

        val btnSave = Button(context).apply {
            text = "Сохранить"
            setOnClickListener(OnSaveClickListener(widgets, context, nodes, scope, file, json))
        }

        val btnReset = Button(context).apply {
            text = "Сбросить"
            setOnClickListener(OnResetClickListener(scope, widgets, nodes, context, file, json))
        }

        val btnClose = Button(context).apply {
            text = "Закрыть"
            setOnClickListener { dialog.dismiss() }
        }

        wrapper.addView(LinearLayout(context).apply {
            gravity = Gravity.END
            addView(btnClose)
            addView(btnReset)
            addView(btnSave)
        })

        dialog = AlertDialog.Builder(context)
            .setTitle("Редактор хитбокса")
            .setView(wrapper)
            .create()
        dialog.show()
    }
}
