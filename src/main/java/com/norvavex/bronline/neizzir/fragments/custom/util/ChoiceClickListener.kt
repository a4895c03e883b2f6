/*
 * Forwards a click on a choice card to LauncherDialogHelper.handleChoiceClick, passing all the
 * state captured at construction plus the clicked view.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.graphics.Typeface
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

internal class ChoiceClickListener(
    private val selected: Boolean,
    private val selectedFlag: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val item: LauncherDialogHelper.ChoiceItem,
    private val card: MaterialCardView,
    private val index: Int,
    private val label: TextView,
    private val selectedTypeface: Typeface?,
    private val normalTypeface: Typeface?,
    private val checkBox: CompoundButton,
) : View.OnClickListener {
    /**
     * Fields are passed in constructor order with the clicked view appended last. selectedFlag is
     * a shared Ref.BooleanRef, so any change handleChoiceClick makes to it is visible to other
     * holders of that reference.
     */
    override fun onClick(view: View) {
        LauncherDialogHelper.handleChoiceClick(
            selected,
            selectedFlag,
            dialog,
            item,
            card,
            index,
            label,
            selectedTypeface,
            normalTypeface,
            checkBox,
            view,
        )
    }
}
