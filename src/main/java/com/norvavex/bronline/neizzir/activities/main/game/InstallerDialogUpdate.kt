/*
 * Checks on the IO dispatcher whether the installer is mandatory. If the dialog is still showing,
 * it stores the result in the shared BooleanRef so the caller can read it later. When the
 * installer is mandatory, it locks the dialog so the user cannot leave it: no cancel, red warning
 * text, and hidden skip and close buttons.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateInstallerDialog(
    dialog: Dialog,
    isMandatory: Ref.BooleanRef,
    root: FrameLayout,
    titleTv: TextView,
    statusTv: TextView,
    skipBtn: MaterialButton,
    closeBtn: MaterialButton,
) {
    val mandatory = withContext(Dispatchers.IO) {
        InstallerManager.checkInstallerMandatory()
    }
    // The check can finish after the user has closed the dialog, so returning here avoids touching
    // a dismissed dialog and leaves isMandatory unchanged.
    if (!dialog.isShowing) return

    isMandatory.element = mandatory
    if (mandatory) {
        dialog.setCancelable(false)
        dialog.setOnCancelListener(null)
        // Removes whatever click handler the root had, so tapping the root no longer does
        // anything.
        root.setOnClickListener(null)
        titleTv.text = "Установка обязательна"
        statusTv.text = "Для запуска игры необходим Installer"
        statusTv.setTextColor(Color.parseColor("#EF4444"))
        skipBtn.visibility = View.GONE
        closeBtn.visibility = View.GONE
    }
}
