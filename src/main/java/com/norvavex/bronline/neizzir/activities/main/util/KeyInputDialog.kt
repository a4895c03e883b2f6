/*
 * Shows a full-screen key entry window that the user cannot cancel, built in code, and hands every
 * user action to the constructor callbacks. show builds a fresh Dialog and view tree and keeps
 * references to the input, the status text and the verify button, so that setStatus, setEnabled
 * and getInputText can reach them later. Before show, those calls do nothing or return null. The
 * enabled flag is the one shared state: while it is false, the verify button and the back key both
 * call onCancelRequest instead of verifying.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * Окно ввода ключа лаунчера. Проверка, помощь, переход в игру и выход передаются KeyManager;
 * пока идёт проверка (setEnabled(false)), кнопка проверки и «Назад» отменяют её.
 */
class KeyInputDialog(
    private val context: Activity,
    private val initialKey: String,
    private val onVerify: (String) -> Unit,
    private val onHelp: () -> Unit,
    private val onGoToGame: () -> Unit,
    private val onExit: () -> Unit,
    private val onCancelRequest: () -> Unit
) {
    private var dialog: Dialog? = null
    private var keyInput: EditText? = null
    private var statusView: TextView? = null
    private var verifyButton: MaterialButton? = null
    /**
     * True while idle and false while a check runs. It is read when a button is clicked or a key
     * arrives, so a change made by setEnabled applies to the next press without rebuilding any
     * views.
     */
    private var enabled = true

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun show() {
        // A finishing or destroyed activity cannot host a new window, so nothing is built and
        // dialog keeps its old value.
        if (context.isFinishing || context.isDestroyed) return
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The launcher stays behind the key: only the buttons close this window.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(createContent())
            // Every back press is consumed, because the listener returns true for KEYCODE_BACK, so
            // the system never closes the window. Only the key-up of a press made while a check
            // runs asks to cancel, which keeps the down and up events of one press from firing
            // twice.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !enabled) onCancelRequest()
                keyCode == KeyEvent.KEYCODE_BACK
            }
            window?.apply {
                // A transparent window at full size lets the root's dim overlay cover the whole
                // screen, with the card centred on top.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        dialog?.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        // The view references are kept, so isShowing turns false but setStatus after dismiss still
        // writes to detached views.
        dialog = null
    }

    fun setStatus(text: String) {
        statusView?.text = text
    }

    /**
     * Only the text field and the verify label change here; the other buttons stay active in both
     * modes.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        keyInput?.isEnabled = enabled
        keyInput?.alpha = if (enabled) 1f else 0.5f
        verifyButton?.text = if (enabled) "Проверить ключ" else "Отменить проверку"
    }

    fun getInputText(): String? = keyInput?.text?.toString()

    private fun createContent(): FrameLayout {
        val root = FrameLayout(context).apply { setBackgroundColor(Color.parseColor("#B3000000")) }
        val card = MaterialCardView(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                marginStart = dpToPx(24)
                marginEnd = dpToPx(24)
            }
            radius = dpToPx(20).toFloat()
            setCardBackgroundColor(Color.parseColor("#121217"))
            strokeWidth = dpToPx(1)
            strokeColor = Color.parseColor("#1AFFFFFF")
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
        }
        content.addView(TextView(context).apply {
            text = "Ключ NEIZZIR"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = NeizzirFonts.heading(context)
            gravity = Gravity.CENTER
        })
        keyInput = EditText(context).apply {
            setText(initialKey)
            hint = "Введите ключ"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#808080"))
            setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1C1C24"))
                cornerRadius = dpToPx(12).toFloat()
            }
        }
        content.addView(keyInput, blockParams(16, ViewGroup.LayoutParams.WRAP_CONTENT))
        statusView = TextView(context).apply {
            setTextColor(Color.parseColor("#F59E0B"))
            textSize = 13f
            gravity = Gravity.CENTER
        }
        content.addView(statusView, blockParams(8, ViewGroup.LayoutParams.WRAP_CONTENT))
        verifyButton = button("Проверить ключ", "#F59E0B", "#0A0A0F") {
            // One button does both jobs, chosen by enabled at click time; an empty field is passed
            // on as an empty string.
            if (enabled) onVerify(getInputText().orEmpty()) else onCancelRequest()
        }
        content.addView(verifyButton, blockParams(16, dpToPx(48)))
        content.addView(button("В игру", "#1C1C24", "#FFFFFF") { onGoToGame() }, blockParams(8, dpToPx(48)))
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Zero width with weight 1 splits the row evenly, and the 4 dp margins on the inner sides
        // leave an 8 dp gap between the buttons.
        row.addView(button("Помощь", "#1C1C24", "#FFFFFF") { onHelp() }, LinearLayout.LayoutParams(0, dpToPx(48), 1f).apply { marginEnd = dpToPx(4) })
        row.addView(button("Выход", "#3A1518", "#FF6B6B") { onExit() }, LinearLayout.LayoutParams(0, dpToPx(48), 1f).apply { marginStart = dpToPx(4) })
        content.addView(row, blockParams(8, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(content)
        root.addView(card)
        return root
    }

    private fun button(label: String, background: String, textColor: String, onClick: () -> Unit) =
        MaterialButton(context).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            typeface = NeizzirFonts.bold(context)
            setTextColor(Color.parseColor(textColor))
            setBackgroundColor(Color.parseColor(background))
            cornerRadius = dpToPx(12)
            setOnClickListener { onClick() }
        }

    /**
     * height is already in pixels or is a LayoutParams constant, while the top margin is given in
     * dp and converted here.
     */
    private fun blockParams(topMarginDp: Int, height: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply { topMargin = dpToPx(topMarginDp) }

    /**
     * The result is truncated toward zero: at density 2.75, 24 dp gives 66 px and 1 dp gives 2 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
}
