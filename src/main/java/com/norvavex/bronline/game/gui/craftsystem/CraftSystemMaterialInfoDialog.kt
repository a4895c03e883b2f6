/*
 * Shows a full-screen popup with a material's name and weight for the old craft screen. The view
 * is inflated once in the constructor, and showDialogInfo places it centered in the activity's
 * parent layout and then binds the view model's newMaterialObj to the two texts. The close button
 * dismisses it and calls the GUICraftSystem root's closeAndroidsButtons, while closeDialog
 * dismisses without that callback.
 */
package com.norvavex.bronline.game.gui.craftsystem

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import com.norvavex.bronline.databinding.CraftDialogInfoBinding
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.extension.lifecycleOwner
import com.norvavex.bronline.game.gui.craftsystem.viewmodel.CraftSystemViewModel
import com.norvavex.bronline.game.gui.hideSystemUI

@Deprecated(message = "Старая реализация")
class CraftSystemMaterialInfoDialog(
    private val mainRoot: GUICraftSystem,
    private val craftSystemViewModel: CraftSystemViewModel?,
) {

    private val binding: CraftDialogInfoBinding
    private val popupWindow: PopupWindow

    init {
        val inflater = JNIActivity.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = CraftDialogInfoBinding.inflate(inflater)
        // The last argument makes the popup focusable, so it takes input while it fills the
        // screen.
        popupWindow = PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)

        binding.craftDialogInfoButtonClose.setOnClickListener {
            popupWindow.dismiss()
            mainRoot.closeAndroidsButtons()
        }
    }

    fun showDialogInfo() {
        popupWindow.showAtLocation(JNIActivity.getContext().parentLayout, Gravity.CENTER, 0, 0)
        binding.root.hideSystemUI()
        // The observer lives as long as the lifecycle owner found from the dialog's context; with
        // no owner or no view model nothing is observed, and a null material leaves the texts
        // unchanged.
        binding.root.context.lifecycleOwner()?.let { owner ->
            craftSystemViewModel?.newMaterialObj?.observe(owner) { material ->
                material?.let {
                    binding.craftDialogInfoTitle.text = it.materialName
                    binding.craftDialogInfoWeight.text = it.weight.toString()
                }
            }
        }
    }

    fun setSelected() {
        binding.craftDialogInfoTitle.isSelected = true
        binding.craftDialogInfoWeight.isSelected = true
    }

    fun closeDialog() {
        popupWindow?.dismiss()
    }
}
