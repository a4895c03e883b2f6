/*
 * Suspending callable that replaces the text of the progress handle with a fixed message; it does
 * not dismiss the dialog.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

internal class PackingMessageAction(
    private val progress: LauncherDialogHelper.ProgressHandle,
) {
    suspend operator fun invoke() {
        progress.setMessage("\u0423\u043f\u0430\u043a\u043e\u0432\u043a\u0430 \u0444\u0430\u0439\u043b\u043e\u0432...")
    }
}
