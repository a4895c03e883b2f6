/*
 * Opens the stored link in whichever app handles ACTION_VIEW. NEW_TASK is required because the
 * launch uses the manager's context. Any exception from parsing or starting the activity shows a
 * toast instead.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.content.Intent
import android.net.Uri

internal class SubscribeLinkOpener(
    private val cleanLink: String,
    private val manager: AccessoriesManager
) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(cleanLink))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            manager.context.startActivity(intent)
        } catch (_: Exception) {
            manager.toast("Не удалось открыть ссылку")
        }
    }
}
