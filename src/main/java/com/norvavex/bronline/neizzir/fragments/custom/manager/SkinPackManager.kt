/*
 * Lets the user pick a skin from a remote index and install it under a chosen in-game ID.
 * fetchSkinList loads the index, keeps the full file list in latestSkinFiles and reports the
 * distinct skin folder names. downloadSkin asks for the target ID and hands off to
 * performSkinDownload. That method checks the ID against a bundled mapping, downloads the skin's
 * files in parallel into the cache directory while a progress dialog updates, then installs them
 * through CustomOperations. fetchSkinList must have finished first, otherwise latestSkinFiles is
 * empty and every download stops with a "no files" toast.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withPermit

/**
 * Holds the hosting fragment's context from construction, so it must be created while the fragment
 * is attached, because requireContext throws otherwise.
 */
class SkinPackManager(private val fragment: Fragment) {

    private val ctx: Context = fragment.requireContext()
    /**
     * Holds the full relative paths from the last fetch, such as "skins/12/…". It is replaced on
     * every fetch, including by an empty list when a fetch fails, and performSkinDownload filters
     * it to choose what to download.
     */
    var latestSkinFiles: List<String> = emptyList()
        private set

    /**
     * Runs on the application scope, so the fetch outlives the fragment. onResult always runs on
     * the main thread, with an empty list on failure.
     */
    fun fetchSkinList(logosDir: File, onResult: (List<String>) -> Unit) {
        NetworkRuntime.applicationScope.launch {
            // The validator accepts a response only if it parses into a non-empty file list, and a
            // parse exception counts as rejection. A successful result that still fails to parse
            // yields an empty list instead of throwing.
            val files = when (val result = NetworkRuntime.router.getBytes(
                group = EndpointGroup.KOLSON,
                path = "/api/skins",
                cachePolicy = CachePolicy.LastKnownGood("custom-index:skins"),
                validator = { bytes -> runCatching { RemoteCustomIndex.parseFiles(bytes.decodeToString()).isNotEmpty() }.getOrDefault(false) },
            )) {
                is NetworkResult.Success -> runCatching { RemoteCustomIndex.parseFiles(result.value.decodeToString()).map { it.path } }.getOrDefault(emptyList())

                else -> emptyList()
            }
            // This is set before switching to Main, so performSkinDownload sees the new list by
            // the time onResult fires.
            latestSkinFiles = files
            // The skin ID is the second path segment, so "skins/12/body.png" gives "12". Paths
            // with no slash are dropped, and distinct collapses the many files of one skin into a
            // single entry.
            val skins = files.mapNotNull { it.split('/').getOrNull(1) }.distinct()
            withContext(Dispatchers.Main) {
                // Only the toast depends on emptiness. onResult is still called with an empty list
                // so the caller can clear its view.
                if (files.isEmpty()) toast("Не удалось получить список скинов")
                onResult(skins)
            }
        }
    }

    /**
     * Builds the ID-entry dialog in code. skinId is the source folder, and the number the user
     * types becomes the ID the skin is installed under.
     */
    fun downloadSkin(skinId: String) {
        val density = ctx.resources.displayMetrics.density
        // Converts dp to pixels by truncating. At density 2.75, dp(24) is 66.
        val dp = { v: Int -> (v * density).toInt() }
        val dialog = android.app.AlertDialog.Builder(ctx).create()
        // A transparent window background lets the rounded card corners show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val cardWrap = com.google.android.material.card.MaterialCardView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(24), dp(48), dp(24), dp(48)) }
            radius = 24f * density; cardElevation = 12f * density; setCardBackgroundColor(Color.parseColor("#1A1A1F")); strokeWidth = dp(1); strokeColor = Color.parseColor("#2D2D35")
        }

        val rootLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(24)) }

        val headerLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(20) }
        }
        val iconBg = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 12f * density; setColor(Color.parseColor("#1A00E5CC")) }
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        }
        val icon = ImageView(ctx).apply { setImageResource(R.drawable.neizzir19_ic_body); setColorFilter(Color.parseColor("#00E5CC")); layoutParams = FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER) }
        iconBg.addView(icon)
        val titleView = TextView(ctx).apply { text = "Установка скина"; textSize = 18f; setTextColor(Color.WHITE); typeface = NeizzirFonts.bold(context); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(14) } }
        headerLayout.addView(iconBg); headerLayout.addView(titleView)
        rootLayout.addView(headerLayout)

        // Описание
        val descView = TextView(ctx).apply {
            text = "Введите ID скина из игры\nID можно узнать в инвентаре или командой /setskin"
            textSize = 14f
            setTextColor(Color.parseColor("#808080"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20) }
        }
        rootLayout.addView(descView)

        // Поле ввода ID
        val inputLabel = TextView(ctx).apply {
            text = "ID скина"
            textSize = 13f
            setTextColor(Color.parseColor("#B0FFFFFF"))
            typeface = NeizzirFonts.bold(context)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
        }
        rootLayout.addView(inputLabel)

        val input = EditText(ctx).apply {
            hint = "Например: 1"
            setHintTextColor(Color.parseColor("#404040"))
            setTextColor(Color.WHITE)
            textSize = 16f
            // This allows only digit entry. The value is still checked against the mapping later,
            // because a typed number may not exist there.
            inputType = InputType.TYPE_CLASS_NUMBER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f * density
                setColor(Color.parseColor("#2D2D35"))
            }
            setPadding(dp(16), dp(14), dp(16), dp(14))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20) }
        }
        rootLayout.addView(input)
        val buttonsLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val btnCancel = com.google.android.material.button.MaterialButton(ctx).apply {
            text = "Отмена"; transformationMethod = null; cornerRadius = dp(12); setTextColor(Color.parseColor("#808080")); setBackgroundColor(Color.TRANSPARENT); strokeColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#2D2D35")); strokeWidth = dp(1)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }; setOnClickListener { dialog.dismiss() }
        }
        val btnOk = com.google.android.material.button.MaterialButton(ctx).apply {
            text = "Скачать"; transformationMethod = null; cornerRadius = dp(12); setBackgroundColor(Color.parseColor("#00E5CC")); setTextColor(Color.parseColor("#0A0A0F"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener {
                // Trimming means whitespace-only input counts as empty. The dialog stays open on
                // empty input so the user can correct it.
                val renameId = input.text.toString().trim()
                if (renameId.isEmpty()) {
                    toast("ID не может быть пустым")
                    return@setOnClickListener
                }

                // The input dialog is dismissed before performSkinDownload opens its own progress
                // dialog, so the two never stack.
                dialog.dismiss()
                performSkinDownload(skinId, renameId)
            }
        }
        buttonsLayout.addView(btnCancel); buttonsLayout.addView(btnOk)
        rootLayout.addView(buttonsLayout)

        cardWrap.addView(rootLayout)
        dialog.setView(cardWrap)

        dialog.show()
        
        // Focus and the soft keyboard are requested only after show(), when the input view is
        // attached to a window.
        input.requestFocus()
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Validates, shows a non-cancelable progress dialog, then downloads and installs on
     * Dispatchers.IO. Must be called on the main thread because it builds views.
     */
    private fun performSkinDownload(skinId: String, renameId: String) {
        // The raw mapping is reread on every call. Only the presence of the key is checked, and
        // its value is not used here.
        val map = readSkinsMapping()
        if (map[renameId] == null) {
            toast("ID $renameId не найден")
            return
        }

        // The trailing slash in the prefix keeps skin "1" from also matching the files of "12".
        val toDownload = latestSkinFiles.filter {
            it.startsWith("skins/$skinId/") && !it.endsWith("logo.jpgg")
        }
        if (toDownload.isEmpty()) {
            toast("Нет файлов для скина $skinId")
            return
        }

        val density = ctx.resources.displayMetrics.density
        val dp = { v: Int -> (v * density).toInt() }
        
        val dialog = android.app.AlertDialog.Builder(ctx).create()
        // The dialog cannot be cancelled, so it stays until the download or install path dismisses
        // it.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val cardWrap = com.google.android.material.card.MaterialCardView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(24), dp(48), dp(24), dp(48)) }
            radius = 24f * density; cardElevation = 12f * density; setCardBackgroundColor(Color.parseColor("#1A1A1F")); strokeWidth = dp(1); strokeColor = Color.parseColor("#2D2D35")
        }

        val rootLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(24)) }

        // Header
        val headerLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20) }
        }
        val iconBg = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 12f * density; setColor(Color.parseColor("#1A00E5CC")) }
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        }
        val icon = ImageView(ctx).apply { setImageResource(R.drawable.neizzir19_ic_body); setColorFilter(Color.parseColor("#00E5CC")); layoutParams = FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER) }
        iconBg.addView(icon)
        val titleView = TextView(ctx).apply { text = "Скачивание скина"; textSize = 18f; setTextColor(Color.WHITE); typeface = NeizzirFonts.bold(context); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(14) } }
        headerLayout.addView(iconBg); headerLayout.addView(titleView)
        rootLayout.addView(headerLayout)

        // Content
        val descView = TextView(ctx).apply { text = "Скин #$skinId → ID $renameId"; textSize = 14f; setTextColor(Color.parseColor("#808080")); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20) } }
        rootLayout.addView(descView)

        // The bar counts finished files, not bytes, so its maximum is the file count.
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { max = toDownload.size; progress = 0; progressTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#00E5CC")); progressBackgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#2D2D35")); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)).apply { bottomMargin = dp(12) } }
        rootLayout.addView(bar)
        val txt = TextView(ctx).apply { text = "0 / ${toDownload.size} файлов"; textSize = 14f; setTextColor(Color.parseColor("#B0FFFFFF")); gravity = Gravity.CENTER }
        rootLayout.addView(txt)

        cardWrap.addView(rootLayout)
        dialog.setView(cardWrap)
        dialog.show()

        // Both values are shared by all download coroutines. The atomic counter and the
        // synchronized list let them be updated from IO threads without extra locking.
        val doneCnt = AtomicInteger(0)
        val tempFiles = Collections.synchronizedList(mutableListOf<File>())

        // Uses a fresh scope that is not tied to the fragment, so the download continues after the
        // fragment is gone. The isShowing checks guard the UI updates.
        CoroutineScope(Dispatchers.IO).launch {
            val results = toDownload.map { path ->
                async {
                    // The shared semaphore limits how many of these downloads run at once across
                    // the app, while async still queues one task per file.
                    NetworkRuntime.gameDownloadSemaphore.withPermit {
                        // The temp file mirrors the remote path under cacheDir, so
                        // "skins/12/a.png" goes to cacheDir/skins/12/a.png.
                        val tmp = File(ctx.cacheDir, path)
                        // A path that resolves outside cacheDir, for example through "..", is not
                        // downloaded. It gives null and counts as a failed file.
                        val dl = if (isInsideDir(ctx.cacheDir, tmp)) {
                            tmp.parentFile?.mkdirs()
                            NetworkRuntime.router.download(
                                group = EndpointGroup.KOLSON,
                                path = "/api/fetch_file/$path",
                                spec =
                                    DownloadSpec(
                                        destination = tmp,
                                    ),
                            )
                        } else {
                            null
                        }
                        if (dl is NetworkResult.Success) tempFiles.add(dl.value)
                        // The counter rises for failures too, so the bar always reaches its
                        // maximum once every task ends.
                        val done = doneCnt.incrementAndGet()
                        // Updates are posted to the main thread and apply only while the dialog is
                        // showing.
                        runOnMain {
                            if (dialog.isShowing) {
                                bar.progress = done
                                txt.text = "$done / ${toDownload.size} файлов"
                            }
                        }
                        dl is NetworkResult.Success
                    }
                }
            }.awaitAll()

            // Installation happens only if every file succeeded. A single failure takes the
            // cleanup branch.
            if (results.all { it }) {
                runOnMain {
                    if (dialog.isShowing) {
                        titleView.text = "Упаковка файлов..."
                        txt.text = "Подготовка архива..."
                    }
                }
                try {
                    // This blocking install runs on the IO thread. Any exception it throws is
                    // turned into an error toast instead of crashing the coroutine.
                    packSkinFiles(skinId, renameId)
                    withContext(Dispatchers.Main) {
                        if (dialog.isShowing) dialog.dismiss()
                        toast("✓ Скин установлен")
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        if (dialog.isShowing) dialog.dismiss()
                        toast("Ошибка упаковки: ${e.message}")
                    }
                }
            } else {
                // Only files that downloaded successfully were recorded, so only those are
                // deleted. Created parent directories remain.
                tempFiles.forEach { it.delete() }
                withContext(Dispatchers.Main) {
                    if (dialog.isShowing) dialog.dismiss()
                    toast("Не удалось скачать все файлы скина")
                }
            }
        }
    }

    /**
     * Installs the "skins" category folder skinId under the target ID. It blocks, so callers must
     * stay off the main thread.
     */
    private fun packSkinFiles(skinId: String, target: String) {
        CustomOperations.installBlocking(ctx, "skins", skinId, target)
    }

    /**
     * Parses R.raw.skins as "key,value" lines. The key is trimmed, and the value is trimmed and
     * cut at its first space, so "1, 12 Name" maps "1" to "12". Lines with no comma are skipped,
     * and later duplicate keys overwrite earlier ones.
     */
    private fun readSkinsMapping(): Map<String, String> =
        mutableMapOf<String, String>().also { map ->
            ctx.resources.openRawResource(R.raw.skins).use { input ->
                BufferedReader(InputStreamReader(input)).useLines { lines ->
                    lines.forEach {
                        val p = it.split(',', limit = 2)
                        if (p.size == 2) map[p[0].trim()] = p[1].trim().substringBefore(' ')
                    }
                }
            }
        }

    /**
     * Compares canonical paths by component, so "/cache2/x" is not inside "/cache". Any I/O error
     * during canonicalization gives false.
     */
    private fun isInsideDir(base: File, file: File): Boolean =
        runCatching { file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath()) }.getOrDefault(false)

    /**
     * Posts to the main looper, so the block runs later even when it is called from the main
     * thread.
     */
    private fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    /**
     * Posting makes toast callable from IO coroutines as well as from UI callbacks.
     */
    private fun toast(msg: String) {
        Handler(Looper.getMainLooper()).post { NeizzirToast.show(ctx, msg, Toast.LENGTH_SHORT) }
    }
}
