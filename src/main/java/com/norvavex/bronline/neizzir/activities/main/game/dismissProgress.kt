/*
 * Dismisses the given progress dialog; a single Dialog.dismiss call.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Dialog

internal fun dismissProgress(progress: Dialog) {
    progress.dismiss()
}
