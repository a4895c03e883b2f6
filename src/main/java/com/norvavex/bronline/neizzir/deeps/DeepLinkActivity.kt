package com.norvavex.bronline.neizzir.deeps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

/**
 * <p>Activity для обработки ВНЕШНИХ deep link'ов вида:</p>
 * <pre>.../download2/&lt;encodedPath&gt;</pre>
 * <p>Задача:</p>
 * <ol>
 *   <li>Извлечь folder (декодированный сегмент пути из URL или extra "folder")</li>
 *   <li>Запустить {@link NEIZZIR} с extra EXTRA_SFORK_FOLDER</li>
 *   <li>Не показывать UI, сразу закрыть себя</li>
 * </ol>
 */
class DeepLinkActivity : Activity() {

    companion object {
        const val EXTRA_SFORK_FOLDER = "EXTRA_SFORK_FOLDER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = extractFolderFromIntent(intent)
        Log.d("DEEP","DeepLinkActivity -> folder='${folder}' ; data=${intent?.data}")
        NeizzirToast.show(this, "Deep: ${folder}", 0)
        // Null or empty folder does not start NEIZZIR; only a toast is shown.
        if (!folder.isNullOrEmpty()) {
            val intent = Intent(this, NEIZZIR::class.java).apply {
                putExtra(EXTRA_SFORK_FOLDER, folder)
                // Запускаем в новой задаче и очищаем верх стека
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        } else {
            NeizzirToast.show(this, "Ссылка на сборку не распознана", 0)
        }
        // Runs on both branches, so this activity never stays on screen.
        finish()
    }

    private fun extractFolderFromIntent(intent: Intent?): String? {
        // With no intent there is nothing to read, so no folder is returned.
        if (intent == null) return null
        // Приоритет явного extra
        intent.getStringExtra("folder")?.let { return it }
        val uri: Uri? = intent.data
        if (uri != null) {
            // Any exception while parsing is swallowed and the result falls through to null.
            try {
                val segs = uri.pathSegments
                // The folder is the segment right after "download2", e.g. path /x/download2/b/c
                // yields "b".
                val idx = segs.indexOf("download2")
                if (idx != -1 && segs.size > idx + 1) {
                    return Uri.decode(segs[idx + 1])
                }
                // Without a usable "download2" segment, the last path segment is used, so any
                // non-empty path yields a folder.
                if (segs.isNotEmpty()) return Uri.decode(segs.last())
            } catch (_: Exception) { }
        }
        return null
    }
}
