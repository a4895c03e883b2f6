/*
 * Builds a full-screen popup from an inflated binding and fills in its header and content text.
 * The ifWithAura flag picks one of two layouts: the aura background with the second apply button,
 * or the plain-colour background with the first. A missing close or OK listener falls back to
 * dismissing the popup. Callers construct the dialog, then call showPopup. The secondary
 * constructor turns a lambda-style call into the primary one.
 */
package com.norvavex.bronline.game.gui.minigameevents

import android.app.Activity
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.MiniGameEventsPopupDialogBinding
import com.norvavex.bronline.game.common.GUIPopupWindow

class MiniGameEventsPopupDialog(
    private val activity: Activity,
    header: String,
    content: String,
    button: String,
    ifWithAura: Boolean,
    closeListener: View.OnClickListener?,
    okListener: View.OnClickListener?
) {
    /**
     * The lobby's form: a cancelable dialog closes on its close button (an uncancelable one keeps
     * it inert); a dialog with an action on its main button is shown with the aura, as the other
     * confirmations are.
     */
    constructor(
        mActivity: Activity,
        title: String,
        description: String,
        mainButtonDescription: String,
        isCancelable: Boolean,
        onClick: (() -> Unit)?
    ) : this(
        mActivity, title, description, mainButtonDescription, onClick != null,
        if (isCancelable) null else View.OnClickListener {},
        onClick?.let { action -> View.OnClickListener { action() } }
    )

    /**
     * getSystemService returns an untyped value, so it is cast to LayoutInflater. The binding must
     * be created before mPopup, which wraps its root view.
     */
    private val binding = activity.getSystemService(LAYOUT_INFLATER_SERVICE).run {
        MiniGameEventsPopupDialogBinding.inflate(this as LayoutInflater)
    }

    /**
     * The popup is a public var. Setting it to null turns showPopup and closePopup into no-ops.
     */
    var mPopup: GUIPopupWindow? = GUIPopupWindow(
        binding.root,
        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
        true
    )

    /**
     * This block runs after binding and mPopup are initialised because it is declared below them,
     * so the fallback listeners can call closePopup.
     */
    init {
        // A supplied closeListener fully replaces dismissal. It must call closePopup itself if the
        // popup should close.
        closeListener?.let { listener ->
            binding.miniGamesClose.setOnClickListener(listener)
        } ?: run {
            binding.miniGamesClose.setOnClickListener {
                closePopup()
            }
        }
        binding.miniGamesHeader.text = header
        binding.miniGamesContent.text = content
        // Exactly one apply button ends up visible. The hidden one has its listener cleared so it
        // cannot fire while gone.
        if (ifWithAura) {
            binding.root.background = AppCompatResources.getDrawable(binding.root.context, R.drawable.bg_ny_dialog_with_aura)
            binding.miniGamesApplyOne.visibility = View.GONE
            binding.miniGamesApplyOne.setOnClickListener(null)
            binding.miniGamesApplyTwo.visibility = View.VISIBLE
            binding.miniGamesApplyTwo.text = button

            // As with the close button, a supplied okListener does not dismiss the popup on its
            // own.
            okListener?.let { listener ->
                binding.miniGamesApplyTwo.setOnClickListener(listener)
            } ?: run {
                binding.miniGamesApplyTwo.setOnClickListener {
                    closePopup()
                }
            }
        } else {
            binding.root.background = AppCompatResources.getDrawable(binding.root.context, R.drawable.bg_ny_dialog_only_color)
            binding.miniGamesApplyOne.visibility = View.VISIBLE
            binding.miniGamesApplyOne.text = button

            okListener?.let { listener ->
                binding.miniGamesApplyOne.setOnClickListener(listener)
            } ?: run {
                binding.miniGamesApplyOne.setOnClickListener {
                    closePopup()
                }
            }
            binding.miniGamesApplyTwo.visibility = View.GONE
            binding.miniGamesApplyTwo.setOnClickListener(null)
        }
    }

    fun showPopup() {
        // Both calls do nothing once mPopup is null. The popup is shown over the activity's window.
        mPopup?.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
    }

    fun closePopup() {
        mPopup?.dismiss()
    }
}
