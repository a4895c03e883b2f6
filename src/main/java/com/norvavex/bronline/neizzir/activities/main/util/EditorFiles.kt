/*
 * Adds an export/import action to the editor screens. A round header button opens a two-item
 * choice dialog. Export passes the editor's bytes to FileExporter, while import opens the system
 * document picker. A picked document is read on the IO dispatcher under a size cap and turned into
 * an ImportPlan by prepareImport. Its summary is shown for confirmation, and the plan's apply then
 * runs on IO. The picker is registered in the constructor, so the instance must be created before
 * the fragment is created, as AndroidX requires for registerForActivityResult.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Header action shared by the editor screens: export/import of the editor's file.
 *  The editor supplies how to export/import via callbacks.
 *
 *  [onImported] refreshes the state after a successful import - it is called
 *  only when [fragment] is still attached.
 *
 *  [iconColor] - color of the icon in the export/import choice dialog. */
class EditorFiles(
    private val fragment: Fragment,
    private val fileName: String,
    private val iconColor: String,
    private val export: (Context) -> ByteArray,
    private val prepareImport: (Context, ByteArray) -> ImportPlan,
    private val onImported: () -> Unit,
) {
    /** Prepared import: [summary] is shown for confirmation, [apply] performs it. */
    class ImportPlan(val summary: String, val apply: suspend () -> Unit)

    private val exporter = FileExporter(fragment)

    /**
     * The callback may fire after the fragment was recreated, so read only relies on the
     * fragment's current context.
     */
    private val picker = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        /**
         * A cancelled picker or a result without a URI is ignored without any message.
         */
        if (result.resultCode == Activity.RESULT_OK && uri != null) read(uri)
    }

    /** Toolbar button (22dp icon on a 40dp circle) that opens the export/import menu. */
    fun headerButton(context: Context): View {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels and truncates the result; with density 2.75, dp(40) gives 110 px
        // and dp(22) gives 60 px.
        fun dp(value: Int) = (value * density).toInt()
        return FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#2D2D35"))
            }
            // LinearLayout params assume the button is added to a horizontal LinearLayout header,
            // where the 12dp start margin separates it from the previous item.
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                marginStart = dp(12)
            }
            isClickable = true
            isFocusable = true
            contentDescription = "Экспорт и импорт файла"
            setOnClickListener { showMenu() }
            addView(ImageView(context).apply {
                setImageResource(R.drawable.neizzir_ic_file)
                setColorFilter(Color.WHITE)
                layoutParams = FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
            })
        }
    }

    private fun showMenu() {
        // A detached fragment has no context, so the tap does nothing.
        val context = fragment.context ?: return
        // The application context is handed to the export callback so it does not hold the
        // activity.
        val app = context.applicationContext
        LauncherDialogHelper.showChoiceDialog(
            context = context,
            title = fileName,
            subtitle = "Файл редактора можно сохранить в любую папку телефона или загрузить из неё.",
            iconResId = R.drawable.neizzir_ic_file,
            iconTint = iconColor,
            items = listOf(
                LauncherDialogHelper.ChoiceItem(
                    "Экспорт",
                    "Сохранить $fileName с вашими настройками",
                ) { exporter.export(fileName) { export(app) } },
                LauncherDialogHelper.ChoiceItem(
                    "Импорт",
                    "Загрузить $fileName из файла; текущие настройки редактора будут заменены",
                ) { pick() },
            ),
        )
    }

    private fun pick() {
        val context = fragment.context ?: return
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is accepted; whether the content is usable is decided by
            // prepareImport.
            type = "*/*"
        }
        try {
            picker.launch(intent)
        } catch (error: ActivityNotFoundException) {
            NeizzirToast.show(context, "На устройстве нет системного выбора файла", Toast.LENGTH_LONG)
        }
    }

    private fun read(uri: Uri) {
        // The application context is used for the IO work and the toasts, so they do not depend on
        // the fragment staying attached.
        val app = fragment.context?.applicationContext ?: return
        fragment.lifecycleScope.launch {
            val plan = try {
                withContext(Dispatchers.IO) {
                    val bytes = app.contentResolver.openInputStream(uri)?.use { stream ->
                        val buffer = ByteArrayOutputStream()
                        // A 32 KiB read chunk, since DEFAULT_BUFFER_SIZE is 8192.
                        val chunk = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                        var total = 0
                        while (true) {
                            val read = stream.read(chunk)
                            if (read < 0) break
                            total += read
                            // The total is checked before writing, so at most MAX_BYTES are
                            // buffered. A file of exactly 8 MiB passes, while one more byte
                            // throws.
                            if (total > MAX_BYTES) {
                                throw IOException("Файл слишком большой для $fileName")
                            }
                            buffer.write(chunk, 0, read)
                        }
                        buffer.toByteArray()
                    } ?: throw IOException("Не удалось открыть файл")
                    // prepareImport also runs on IO, so parsing and building the plan stay off the
                    // main thread.
                    prepareImport(app, bytes)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                NeizzirToast.show(
                    app,
                    "Не удалось импортировать: ${error.message ?: error.javaClass.simpleName}",
                    Toast.LENGTH_LONG,
                )
                return@launch
            }
            // If the fragment detached while reading, the prepared plan is dropped without
            // confirmation.
            val context = fragment.context ?: return@launch
            LauncherDialogHelper.showConfirmDialog(
                context = context,
                title = "Импортировать $fileName?",
                message = plan.summary,
                confirmText = "Импортировать",
                onConfirm = { apply(app, plan) },
            )
        }
    }

    // Runs in the fragment's lifecycle scope; [onImported] is called only while
    // the fragment is still attached.
    private fun apply(app: Context, plan: ImportPlan) {
        fragment.lifecycleScope.launch {
            val failure = try {
                // The plan's apply runs on IO, so it must not touch views directly.
                withContext(Dispatchers.IO) { plan.apply() }
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error
            }
            // The toast uses the application context and is shown even if the fragment has
            // detached meanwhile.
            NeizzirToast.show(
                app,
                if (failure == null) {
                    "$fileName импортирован"
                } else {
                    "Не удалось импортировать: ${failure.message ?: failure.javaClass.simpleName}"
                },
                Toast.LENGTH_LONG,
            )
            if (failure == null && fragment.isAdded) onImported()
        }
    }

    private companion object {
        /**
         * 8 MiB, that is 8,388,608 bytes, is the largest import that read accepts.
         */
        const val MAX_BYTES = 8 * 1024 * 1024
    }
}
