/*
 * Acts as a text-editor view that the soft keyboard can attach to. When the IME connects, it
 * builds a NoesisInputConnection from the stored text and selection, so setInitialTextParameters
 * must run before the keyboard opens for new values to apply. Navigation, edit and modifier keys
 * go to SoftwareKeyboardBridge as key down and key up events, and releasing Back closes the
 * SoftwareKeyboardHelper.
 */
package com.norvavex.bronline.game.core.keyboardHelper

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

class NoesisFakeEdit(existingText: String, selectionStart: Int, selectionEnd: Int, context: Context) :
    View(context), View.OnKeyListener {
    /**
     * Holds the last connection made by onCreateInputConnection; it is null until the IME first
     * connects.
     */
    private var mInputConnection: NoesisInputConnection? = null
    private var mExistingText: String
    private var mSelectionStart: Int
    private var mSelectionEnd: Int
    /**
     * Read on each new connection to set the keyboard's inputType, so change it before the
     * keyboard reopens.
     */
    var inputScope: NoesisInputScope = NoesisInputScope.Default
    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Coerced to at least 1 so the view never measures to zero size, even when the suggested
        // minimum is zero; resolveSize then applies the parent's spec.
        val minW: Int = suggestedMinimumWidth.coerceAtLeast(1)
        val minH: Int = suggestedMinimumHeight.coerceAtLeast(1)
        val w: Int = resolveSize(minW, widthMeasureSpec)
        val h: Int = resolveSize(minH, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    fun setInitialTextParameters(existingText: String, selectionStart: Int, selectionEnd: Int) {
        mExistingText = existingText
        mSelectionStart = selectionStart
        mSelectionEnd = selectionEnd
    }

    val inputConnection: NoesisInputConnection?
        get() = mInputConnection

    override fun onKey(v: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
        Log.d("[Keyboard]", "NoesisFakeEdit::onKey: " + keyEvent)
        if (keyEvent != null) {
            val helper = SoftwareKeyboardHelper.instance
            // Keys are handled only when no helper exists or the helper is focused; otherwise the
            // method returns false.
            if (helper == null || helper.isFocused()) {
                if (keyEvent.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyEvent.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Returning false leaves volume keys to the system.
                    return false
                } else if ((keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_DEL) ||
                    (keyEvent.keyCode == KeyEvent.KEYCODE_F1) ||
                    KeyEvent.isModifierKey(keyEvent.keyCode) ||
                    keyEvent.isCtrlPressed || keyEvent.isSystem || keyEvent.isAltPressed
                ) {
                    // Matched keys are consumed on down and up and sent with the listener's
                    // keyCode; other actions, such as ACTION_MULTIPLE, are not consumed.
                    if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                        SoftwareKeyboardBridge.Companion.onKeyDown(keyCode)
                        return true
                    } else if (keyEvent.action == KeyEvent.ACTION_UP) {
                        SoftwareKeyboardBridge.Companion.onKeyUp(keyCode)
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Обрабатываем нажатие кнопки "Назад" до отправки в IME
        val helper = SoftwareKeyboardHelper.instance
        if (helper != null && helper.isFocused() && event != null
            && event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
        ) {
            val currentHelper = SoftwareKeyboardHelper.instance
            if (currentHelper != null) {
                val textEdit = currentHelper.textEdit
                // Closes only when the helper's text edit is visible; the event still goes to
                // super either way.
                if (textEdit != null && textEdit.visibility == VISIBLE) {
                    currentHelper.close()
                }
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        val ic: NoesisInputConnection =
            NoesisInputConnection(mExistingText, mSelectionStart, mSelectionEnd, this, true)
        mInputConnection = ic
        if (outAttrs != null) {
            outAttrs.inputType = inputScope.inputType
            // Stops the IME from switching to its own extracted or fullscreen editor, for example
            // in landscape.
            outAttrs.imeOptions =
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        }
        return ic
    }

    fun reset() {
        // Before any connection exists, this does nothing.
        if (mInputConnection != null) {
            mInputConnection!!.reset()
        }
    }

    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    private fun isTextInputEvent(event: KeyEvent): Boolean {
        if (event.isCtrlPressed) return false
        return event.isPrintingKey || event.keyCode == KeyEvent.KEYCODE_SPACE
    }

    init {
        mExistingText = existingText
        mSelectionStart = selectionStart
        mSelectionEnd = selectionEnd
        // Focusable in touch mode so the view can take focus from code or touch and receive the
        // IME; registering itself as key listener routes hardware keys into onKey.
        setFocusableInTouchMode(true)
        setFocusable(true)
        setLongClickable(false)
        setOnKeyListener(this)
    }
}
