/*
 * Suspends until the installer dialog calls back, returning true from its first callback and false
 * from its second.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CheckAndPromptAction(private val activity: Activity) {
    suspend operator fun invoke(): Boolean = suspendCancellableCoroutine { cont ->
        InstallerManager.showInstallerDialog(activity, {
            // The isActive guards stop a second resume, or one after cancellation.
            if (cont.isActive) cont.resume(true)
        }, {
            if (cont.isActive) cont.resume(false)
        })
    }
}
