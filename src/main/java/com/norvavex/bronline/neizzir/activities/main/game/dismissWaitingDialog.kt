/*
 * Dismisses the progress handle held in the shared reference; a null element means nothing
 * happens.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

import kotlin.jvm.internal.Ref

internal fun dismissWaitingDialog(waitingDialog: Ref.ObjectRef<LauncherDialogHelper.ProgressHandle?>) {
    waitingDialog.element?.dismiss()
}
