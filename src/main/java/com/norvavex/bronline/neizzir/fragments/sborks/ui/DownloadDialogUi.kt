/*
 * Groups a dialog with its progress bar, text view and cancel button so that callers can hold and
 * update them together.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.button.MaterialButton

data class DownloadDialogUi(
    val dialog: Dialog,
    val progressBar: ProgressBar,
    val textView: TextView,
    val cancelButton: MaterialButton
)
