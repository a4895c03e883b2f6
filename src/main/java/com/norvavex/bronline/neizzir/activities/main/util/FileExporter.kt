/*
 * Saves bytes produced by a caller's lambda to a location the user picks in the system
 * create-document screen. export stores the lambda in pending and launches the picker. The
 * registered callback takes and clears pending, writes the bytes on the IO dispatcher and reports
 * the result in a toast. The instance must be created while the fragment is still being set up,
 * because registerForActivityResult is called during construction.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class FileExporter(private val fragment: Fragment) {

    /**
     * Only one export can be pending at a time: a second export call before the result arrives
     * replaces the first lambda.
     */
    private var pending: (() -> ByteArray)? = null

    // Системный выбор места сохранения (CREATE_DOCUMENT): пользователь сам выбирает,
    // куда сохранить файл, после чего содержимое записывается в выбранный Uri.
    private val picker: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val content = pending
        // Cleared before the checks, so a cancelled pick never leaves an old lambda for the next
        // result.
        pending = null
        val uri = result.data?.data
        val ctx = fragment.context?.applicationContext
        if (result.resultCode != android.app.Activity.RESULT_OK || uri == null || content == null || ctx == null) {
            return@registerForActivityResult
        }
        fragment.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                runCatching {
                    // The lambda runs only after a location was chosen, and off the main thread;
                    // anything it throws becomes the reported error.
                    val bytes = content()
                    val resolver = ctx.contentResolver
                    // Сначала открываем с усечением ("wt"), при неудаче — в режиме по умолчанию
                    val out = runCatching { resolver.openOutputStream(uri, "wt") }.getOrNull()
                        ?: resolver.openOutputStream(uri)
                        ?: throw IOException("Не удалось открыть файл для записи")
                    // use closes the stream even when write throws.
                    out.use { it.write(bytes) }
                }.exceptionOrNull()
            }
            val message = if (error == null) "Файл сохранён"
            else "Не удалось сохранить: ${error.message ?: error.javaClass.simpleName}"
            NeizzirToast.show(ctx, message, Toast.LENGTH_LONG)
        }
    }

    fun export(fileName: String, content: () -> ByteArray) {
        val context = fragment.context ?: return
        pending = content
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        try {
            picker.launch(intent)
        } catch (_: ActivityNotFoundException) {
            // Reset because no result will ever arrive for this launch.
            pending = null
            NeizzirToast.show(context, "На устройстве нет системного выбора папки", Toast.LENGTH_LONG)
        }
    }
}
