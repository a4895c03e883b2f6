/*
 * Lists downloadable models from a remote index, checks whether the stored game key is subscribed
 * to a model's channel, and then either offers a subscribe dialog or installs the model behind a
 * progress dialog. fetchModelList fills latestFileList, and downloadAndPack filters that same
 * list, so a model can only be installed after a fetch has listed its files. Network work runs in
 * NetworkRuntime.applicationScope or on Dispatchers.IO. Every dialog, toast and callback is moved
 * to the main thread first, through runOnMain or withContext(Dispatchers.Main).
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Work started here runs in NetworkRuntime.applicationScope or in a new IO scope, not in a scope
 * tied to a screen, so it can finish after the screen that created the manager is gone.
 */
class ModelsManager(private val context: Context) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Holds full index paths from the most recent fetch. It is replaced as a whole on each fetch,
     * becomes empty when a fetch fails, and is read on the main thread by downloadAndPack.
     */
    var latestFileList: List<String> = emptyList()
        private set

    /**
     * Runs the block inline when already on the main thread, so calls made there keep their order;
     * from any other thread it posts the block to the main looper.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post { block() }
    }

    /**
     * Returns the key stored under "key" in the "MyPreferences" file, with blank values treated as
     * absent. Any exception while reading also yields null, so callers only need to check for
     * null.
     */
    private fun getLauncherKeyFromPrefs(): String? {
        return try {
            val prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
            prefs.getString("key", null)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun fetchModelList(logosDir: File, onResult: (List<String>) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            // The LastKnownGood policy is keyed per index. The validator accepts a body only if it
            // is non-empty and RemoteCustomIndex.parseFiles can parse it.
            val result = NetworkRuntime.router.getBytes(
                group = EndpointGroup.KOLSON,
                path = "/api/models",
                cachePolicy = CachePolicy.LastKnownGood("custom-index:models"),
                validator = { bytes -> bytes.isNotEmpty() && runCatching { RemoteCustomIndex.parseFiles(bytes.toString(Charsets.UTF_8)) }.isSuccess },
            )
            // A non-success result, a null body or a parse failure all give an empty list rather
            // than an error.
            val files = when (result) {
                is NetworkResult.Success<*> -> {
                    val body = result.value as ByteArray?
                    body?.let { runCatching { RemoteCustomIndex.parseFiles(it.toString(Charsets.UTF_8)) }.getOrNull()?.map { file -> file.path } }
                        ?: emptyList()
                }
                else -> emptyList()
            }
            // Set before the ids are derived, so a failed fetch also clears the files of the
            // previous fetch.
            latestFileList = files
            // A model id is the second path segment under "models". For example, "models/42/a.mod"
            // and "models/42/b.cls" both give "42" once distinct is applied, while "skins/x/y.png"
            // and a bare "models" are dropped.
            val ids = files.mapNotNull { path ->
                val parts = path.split('/')
                if (parts.size >= 2 && parts[0] == "models") parts[1] else null
            }.distinct()
            // The caller receives ids only, on the main thread; the full paths stay in
            // latestFileList.
            withContext(Dispatchers.Main) { onResult(ids) }
        }
    }

    /**
     * Returns null when the request fails or the body is not a JSON object. Each field is trimmed,
     * and a missing or blank field becomes null.
     */
    private suspend fun fetchModelInfo(modelId: String): ModelInfo? {
        val result = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = "/api/fetch_file/models/$modelId/info.json",
            cachePolicy = CachePolicy.LastKnownGood("models-info:$modelId"),
            validator = { body -> body.isNotEmpty() && runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.isSuccess },
        )
        val body = (result as? NetworkResult.Success)?.value ?: return null
        return runCatching {
            val jo = JSONObject(body.toString(Charsets.UTF_8))
            ModelInfo(
                channelId = jo.optString("channel_id", "").trim().ifEmpty { null },
                telegramLink = jo.optString("telegram_link", "").trim().ifEmpty { null },
                description = jo.optString("description", "").trim().ifEmpty { null },
                version = jo.optString("version", "").trim().ifEmpty { null },
            )
        }.getOrNull()
    }

    /**
     * Follows this order: local key, then model info, then the subscription check, then either an
     * install or the subscribe dialog. Every failure ends in a toast and never throws to the
     * caller.
     */
    fun checkSubscriptionAndMaybeDownload(modelId: String) {
        val keyValue = getLauncherKeyFromPrefs()
        // Stops before any network call, because the subscription check cannot run without the
        // key.
        if (keyValue.isNullOrBlank()) { toast("Не найден ключ игры. Запустите игру, активируйте ключ и попробуйте снова."); return }
        NetworkRuntime.applicationScope.launch {
            val info = fetchModelInfo(modelId)
            val channelId = info?.channelId
            val telegramLink = info?.telegramLink
            // A model with no channel id is installed straight away, with no subscription check;
            // this also happens when the info request failed and info is null.
            if (channelId.isNullOrBlank()) { withContext(Dispatchers.Main) { downloadAndPack(modelId) }; return@launch }
            // The check request carries the stored key and the model's channel id as a JSON
            // object.
            val checkPayload = JSONObject().put("key_value", keyValue).put("channel_id", channelId).toString()
            val checkResult = NetworkRuntime.router.postBytes(
                group = EndpointGroup.KOLSON,
                path = "/api/subscription/check",
                bodyFactory = { checkPayload.toRequestBody(jsonMediaType) },
                readOnly = true,
                validator = { bytes -> bytes.isNotEmpty() && runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.isSuccess },
            )
            val body = (checkResult as? NetworkResult.Success)?.value
            if (body == null) { withContext(Dispatchers.Main) { toast("Не удалось проверить подписку") }; return@launch }
            val response = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
            if (response == null) { withContext(Dispatchers.Main) { toast("Некорректный ответ сервера") }; return@launch }
            // A missing "ok" or "is_subscribed" counts as false. When ok is false, the server
            // message is shown if it has one; when ok is true but the key is not subscribed, the
            // dialog is shown instead.
            val ok = response.optBoolean("ok", false)
            val isSubscribed = response.optBoolean("is_subscribed", false)
            val message = response.optString("message", "").takeIf { it.isNotBlank() }
            withContext(Dispatchers.Main) {
                when {
                    !ok -> toast(message ?: "Не удалось проверить подписку")
                    isSubscribed -> downloadAndPack(modelId)
                    else -> showSubscribeDialog(modelId, telegramLink)
                }
            }
        }
    }

    private fun showSubscribeDialog(modelId: String, link: String?) {
        // Re-enters itself on the main thread, because it builds views and shows a dialog.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnMain { showSubscribeDialog(modelId, link) }; return }
        val cleanLink = (link ?: "").trim().split(" ").lastOrNull() ?: ""
        if (!cleanLink.startsWith("https://t.me/")) { toast("Некорректная ссылка на канал"); return }
        // Converts dp to pixels and truncates the result. For example, at density 2.75, dp(20)
        // gives 55.
        fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
        val message = TextView(context).apply { text = "Чтобы скачать модель, подпишитесь на канал автора с того же аккаунта, которым привязан ваш ключ."; textSize = 16f; setPadding(dp(20), dp(20), dp(20), dp(8)); setTextColor(Color.WHITE) }
        val hint = TextView(context).apply { text = "После подписки вернитесь в приложение и снова нажмите «Скачать»."; textSize = 13f; setPadding(dp(20), 0, dp(20), dp(16)); setTextColor(Color.parseColor("#CCFFFFFF")) }
        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(message); addView(hint); setBackgroundColor(Color.TRANSPARENT) }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. If no
        // app can open the link, the exception becomes a toast.
        val dialog = AlertDialog.Builder(context).setView(container).setPositiveButton("Подписаться") { _, _ -> try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cleanLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { toast("Не удалось открыть ссылку") } }.setNegativeButton("Отмена", null).create()
        // Styling is done in the show listener because AlertDialog.getButton returns null until
        // the dialog is shown.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(Color.parseColor("#121217")); setStroke(dp(1), Color.parseColor("#1AFFFFFF")) })
            // The touch listener returns false, so the button still gets its normal click after
            // the press fade animation.
            listOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).forEach { b -> b.setTextColor(Color.WHITE); b.background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#1A1A1F")); setStroke(dp(1), Color.parseColor("#2D2D35")) }; b.setOnTouchListener { v, e -> when (e.action) { MotionEvent.ACTION_DOWN -> v.animate().alpha(0.7f).setDuration(120).start(); MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().alpha(1f).setDuration(120).start() }; false } }
        }
        dialog.show()
    }

    /**
     * Re-enters itself on the main thread, because it reads latestFileList and builds the progress
     * dialog.
     */
    fun downloadAndPack(modelId: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnMain { downloadAndPack(modelId) }; return }
        val allowed = setOf("mod", "cls", "btx")
        // Keeps the model's files whose extension is allowed, ignoring case. "models/7/body.MOD"
        // matches; "models/7/readme" has no dot, so its extension is "" and it is skipped;
        // "models/70/x.mod" does not match model "7" because of the trailing slash.
        val toDownload = latestFileList.filter { p -> p.startsWith("models/$modelId/") && p.substringAfterLast('.', "").lowercase(Locale.ROOT) in allowed }
        // This is also the result when fetchModelList has not run yet or its last fetch failed.
        if (toDownload.isEmpty()) { toast("Нет подходящих файлов (.mod/.cls/.btx) для модели $modelId"); return }
        val metrics = context.resources.displayMetrics
        fun dp(v: Int) = (v * metrics.density).toInt()
        // The dialog cannot be cancelled, so it stays on screen until the coroutine below
        // dismisses it.
        val dialog = AlertDialog.Builder(context).create().apply { setCancelable(false); window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        val cardContainer = MaterialCardView(context).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(24), dp(48), dp(24), dp(48)) }; radius = 24f * metrics.density; cardElevation = metrics.density * 12f; setCardBackgroundColor(Color.parseColor("#1A1A1F")); strokeWidth = dp(1); strokeColor = Color.parseColor("#2D2D35") }
        val rootContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(24)) }
        val headerContainer = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) } }
        val iconContainer = FrameLayout(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 12f * metrics.density; setColor(Color.parseColor("#1A00E5CC")) }; layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)) }
        val icon = ImageView(context).apply { setImageResource(R.drawable.neizzir20_ic_download); setColorFilter(Color.parseColor("#00E5CC")); layoutParams = FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER) }
        iconContainer.addView(icon)
        val title = TextView(context).apply { text = "Скачивание модели"; textSize = 18f; setTextColor(Color.WHITE); typeface = NeizzirFonts.bold(context); layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(14) } }
        headerContainer.addView(iconContainer); headerContainer.addView(title); rootContainer.addView(headerContainer)
        val desc = TextView(context).apply { text = "Models #$modelId"; textSize = 14f; setTextColor(Color.parseColor("#808080")); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) } }
        rootContainer.addView(desc)
        // The bar's maximum is the number of filtered files; the bar only jumps from 0 to full
        // after a successful install.
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = toDownload.size; progress = 0; progressTintList = ColorStateList.valueOf(Color.parseColor("#00E5CC")); progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#2D2D35")); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(8)).apply { bottomMargin = dp(12) } }
        rootContainer.addView(progressBar)
        val status = TextView(context).apply { text = "0 / ${toDownload.size} файлов"; textSize = 14f; setTextColor(Color.parseColor("#B0FFFFFF")); gravity = Gravity.CENTER }
        rootContainer.addView(status); cardContainer.addView(rootContainer); dialog.setView(cardContainer); dialog.show()
        // tempFiles is a synchronized list because packAll receives it on an IO thread.
        val success = AtomicInteger(0); val tempFiles = Collections.synchronizedList(mutableListOf<File>())
        CoroutineScope(Dispatchers.IO).launch {
            // A failed install is reported instead of escaping the coroutine with the dialog open.
            val failure = runCatching { packAll(modelId, tempFiles) }.exceptionOrNull()
            // Only success sets the counter; after a failure it stays 0, and the status shows "0 /
            // N".
            if (failure == null) success.set(toDownload.size)
            withContext(Dispatchers.Main) {
                progressBar.progress = success.get()
                status.text = "${success.get()} / ${toDownload.size} файлов"
                // The dialog is dismissed on both success and failure, before any error toast
                // appears.
                dialog.dismiss()
                failure?.let { toast("Ошибка: ${it.message}") }
            }
        }
    }

    /**
     * Runs on the IO coroutine's thread and blocks it while CustomOperations.installBlocking
     * installs under the "models" category for this id. Any exception goes back to the runCatching
     * in downloadAndPack.
     */
    private fun packAll(modelId: String, files: List<File>) {
        // Параметр files не используется, установка идёт через installBlocking
        CustomOperations.installBlocking(context, "models", modelId)
    }

    /**
     * Safe to call from any thread, because the toast is always shown through runOnMain.
     */
    private fun toast(msg: String) { runOnMain { NeizzirToast.show(context, msg, Toast.LENGTH_SHORT) } }

    /**
     * Holds the fields parsed from a model's info.json; each one is null when it is missing or
     * blank.
     */
    private data class ModelInfo(val channelId: String?, val telegramLink: String?, val description: String?, val version: String?)
}
