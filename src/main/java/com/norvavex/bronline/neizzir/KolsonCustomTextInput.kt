/*
 * Shows a single-line text-entry dialog over an Android activity and streams every edit, plus a
 * final result, to KolsonCustomBridge.textChanged as UTF-8 bytes tagged with a session id and
 * field name. initialize must run first with an Activity: it records that activity weakly and
 * hooks its Application's lifecycle callbacks. open and close post their work to the main looper,
 * so every state change happens on one thread. The token field marks the live session, with zero
 * meaning none. Callbacks compare their captured id against it, so input from a replaced or
 * finished dialog is dropped.
 */
package com.norvavex.bronline.neizzir

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import java.lang.ref.WeakReference
import kotlin.text.Charsets

internal object KolsonCustomTextInput {
    /**
     * Literals above Int.MAX_VALUE are Long in Kotlin, so toInt() reinterprets them as signed ARGB
     * ints; constants below that bound need no conversion.
     */
    private const val TEXT = 0xffff_ffff.toInt()
    private const val CARD = 0xff12_1217.toInt()
    private const val FIELD = 0x0dff_ffff
    private const val CARD_STROKE = 0x1affffff
    private const val PANEL = 0xff1a_1a1f.toInt()
    private const val PANEL_STROKE = 0xff2d_2d35.toInt()
    private const val ACCENT = 0xff00_e5cc.toInt()
    private const val ON_ACCENT = 0xff0a_0a0f.toInt()
    private const val FIELD_HINT = 0x66808080
    private const val RIPPLE = 0x33ffffff

    /**
     * Every open and close is posted here so that dialog, token and the session fields are only
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var application: Application? = null

    /**
     * Held weakly so this long-lived object does not keep a destroyed activity alive; it is
     * cleared in onActivityDestroyed.
     */
    internal var activity = WeakReference<Activity?>(null)
    private var dialog: AlertDialog? = null

    /**
     * Id of the session whose dialog is showing; zero means no session, which finish(notify =
     * true) relies on to skip reporting.
     */
    private var token = 0L
    /**
     * sessionField and initialText are kept so finish can report the original text for the session
     * without access to the dialog's closures.
     */
    private var sessionField = ""
    private var initialText = ""

    /**
     * A non-Activity context is ignored entirely. Repeat calls from the same Application only swap
     * the weak reference, so callbacks are registered once per Application, not once per call.
     */
    fun initialize(context: Context) {
        val host = context as? Activity ?: return
        activity = WeakReference(host)
        if (application === host.application) return
        application = host.application
        host.application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Pausing the tracked activity ends any open session and reports its original text
                // as final, so the bridge is not left waiting on a dialog the user can no longer
                // see.
                override fun onActivityPaused(paused: Activity) {
                    if (activity.get() === paused) finish(notify = true)
                }
                override fun onActivityDestroyed(destroyed: Activity) {
                    if (activity.get() === destroyed) {
                        finish(notify = true)
                        // Cleared after finish so a later open finds no host and falls back to
                        // echoing the value.
                        activity.clear()
                    }
                }
                override fun onActivityCreated(target: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(target: Activity) {}
                override fun onActivityResumed(target: Activity) {}
                override fun onActivityStopped(target: Activity) {}
                override fun onActivitySaveInstanceState(target: Activity, outState: Bundle) {}
            },
        )
    }

    fun open(id: Long, field: String, value: String) {
        main.post {
            // Any earlier dialog is dismissed silently: its session gets no final report, and
            // resetting token makes its remaining listeners ignore further input.
            finish(notify = false)
            // A finishing or destroyed activity cannot show a dialog, so it is treated the same as
            // no activity.
            val host = activity.get()?.takeIf { !it.isDestroyed && !it.isFinishing }
            if (host == null) {
                // No usable activity: hand the original value straight back as final.
                KolsonCustomBridge.textChanged(id, field, value.toByteArray(Charsets.UTF_8), true)
                return@post
            }

            token = id
            sessionField = field
            initialText = value
            val input =
                EditText(host).apply {
                    setSingleLine(true)
                    setInputType(
                        InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    // The text is set before the watcher is attached, so the starting value is not
                    // reported as an edit; the cursor is placed at its end.
                    setText(value)
                    setSelection(text.length)
                    // Typed or pasted text is capped at 256 characters; the value passed to
                    // setText is not shortened by this filter.
                    filters = arrayOf(InputFilter.LengthFilter(256))
                    textSize = 15f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(TEXT)
                    setHintTextColor(FIELD_HINT)
                    background = rounded(host, FIELD, 12)
                    setPadding(host.dp(14), 0, host.dp(14), 0)
                }
            input.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        value: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {}

                    override fun onTextChanged(
                        value: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                        // Fires on every keystroke, sending the full current text with done false;
                        // deliver drops it once token no longer equals this id.
                        deliver(id, field, input, done = false)
                    }

                    override fun afterTextChanged(value: Editable?) {}
                },
            )

            val done = button(host, "Готово", primary = true)
            val cancel = button(host, "Отмена", primary = false)
            // lateinit lets the click and editor listeners below capture the dialog before it is
            // assigned.
            lateinit var owned: AlertDialog
            owned =
                AlertDialog.Builder(host)
                    .setView(content(host, input, cancel, done))
                    .create()
            dialog = owned
            // Done reports the current text as final before dismissing, so the report is sent
            // while token still matches.
            done.setOnClickListener {
                deliver(id, field, input, done = true)
                owned.dismiss()
            }
            // Cancel reports the starting value as final. It calls dismiss rather than cancel, so
            // the cancel listener below does not also report for this button.
            cancel.setOnClickListener {
                if (token == id) {
                    KolsonCustomBridge.textChanged(id, field, value.toByteArray(Charsets.UTF_8), true)
                }
                owned.dismiss()
            }
            // Runs for cancellation not caused by the buttons, such as back or an outside touch,
            // and likewise reports the starting value as final.
            owned.setOnCancelListener {
                if (token == id) {
                    KolsonCustomBridge.textChanged(id, field, value.toByteArray(Charsets.UTF_8), true)
                }
            }
            owned.setOnDismissListener {
                // Only clears state if this dialog is still the current one; a newer open may
                // already have replaced dialog and token.
                if (dialog === owned) {
                    dialog = null
                    token = 0L
                }
            }
            input.setOnEditorActionListener { _, action, event ->
                val submit =
                    action == EditorInfo.IME_ACTION_DONE ||
                        (event?.keyCode == KeyEvent.KEYCODE_ENTER)
                if (submit) {
                    deliver(id, field, input, done = true)
                    owned.dismiss()
                }
                submit
            }
            // The window background is made transparent so only the rounded card from content is
            // visible.
            owned.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            owned.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            owned.show()
            input.requestFocus()
            // The soft-input mode is set again after show and requestFocus so the keyboard is
            // requested while the shown window has focus.
            owned.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Guard against stale sessions: after finish or a newer open the token differs from id, so
     * late watcher or button events send nothing.
     */
    private fun deliver(id: Long, field: String, input: EditText, done: Boolean) {
        if (token == id) {
            KolsonCustomBridge.textChanged(id, field, input.text.toString().toByteArray(Charsets.UTF_8), done)
        }
    }

    /**
     * Ends the session without any report to the bridge, unlike pause or destroy of the host.
     */
    fun close() {
        main.post { finish(notify = false) }
    }

    // When notify is set, an open session is ended by reporting its original text as final.
    private fun finish(notify: Boolean) {
        if (notify && token != 0L) {
            KolsonCustomBridge.textChanged(
                token,
                sessionField,
                initialText.toByteArray(Charsets.UTF_8),
                true,
            )
        }
        // token is zeroed before dismiss so listeners from this dialog treat its session as over.
        token = 0L
        dialog?.dismiss()
        dialog = null
    }

    private fun content(
        host: Activity,
        input: EditText,
        cancel: TextView,
        done: TextView,
    ): View {
        // Input and buttons share this height so they line up in both layouts.
        val buttonHeight = host.dp(46)
        val title =
            LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(host).apply {
                        setImageResource(R.drawable.neizzir20_ic_search)
                        imageTintList = ColorStateList.valueOf(ACCENT)
                    },
                    LinearLayout.LayoutParams(host.dp(20), host.dp(20)).apply {
                        marginEnd = host.dp(10)
                    },
                )
                addView(
                    TextView(host).apply {
                        text = "Поиск Custom"
                        textSize = 17f
                        setTextColor(TEXT)
                        typeface = NeizzirFonts.heading(host)
                    },
                )
            }
        val card =
            LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(host, CARD, 20, stroke = CARD_STROKE)
                setPadding(host.dp(18), host.dp(16), host.dp(18), host.dp(16))
                addView(title)
            }
        // In landscape the input takes the remaining width with both buttons beside it in one row.
        // In portrait the input spans the card and the two buttons split the row below it equally.
        if (host.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val row =
                LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(input, LinearLayout.LayoutParams(0, buttonHeight, 1f))
                    addView(
                        cancel,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            buttonHeight,
                        ).apply { marginStart = host.dp(8) },
                    )
                    addView(
                        done,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            buttonHeight,
                        ).apply { marginStart = host.dp(8) },
                    )
                }
            card.addView(
                row,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = host.dp(12) },
            )
        } else {
            card.addView(
                input,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight)
                    .apply { topMargin = host.dp(12) },
            )
            val buttons =
                LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(cancel, LinearLayout.LayoutParams(0, buttonHeight, 1f))
                    addView(
                        done,
                        LinearLayout.LayoutParams(0, buttonHeight, 1f).apply {
                            marginStart = host.dp(8)
                        },
                    )
                }
            card.addView(
                buttons,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = host.dp(14) },
            )
        }
        // Wrapping the card in a FrameLayout lets its horizontal margins and centred gravity take
        // effect inside the dialog window.
        return FrameLayout(host).apply {
            addView(
                card,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ).apply {
                    marginStart = host.dp(12)
                    marginEnd = host.dp(12)
                },
            )
        }
    }

    /**
     * A primary button gets the accent fill and dark text. Others get the panel fill with a
     * one-pixel-or-wider stroke; both get a ripple over the rounded shape.
     */
    private fun button(host: Activity, label: String, primary: Boolean): TextView =
        TextView(host).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 14f
            maxLines = 1
            includeFontPadding = false
            typeface = NeizzirFonts.bold(host)
            setTextColor(if (primary) ON_ACCENT else TEXT)
            minWidth = host.dp(96)
            setPadding(host.dp(18), 0, host.dp(18), 0)
            background =
                RippleDrawable(
                    ColorStateList.valueOf(RIPPLE),
                    rounded(
                        host,
                        if (primary) ACCENT else PANEL,
                        radius = 12,
                        stroke = if (primary) null else PANEL_STROKE,
                    ),
                    null,
                )
            // TextView is not clickable by default; these flags let it take focus and show the
            // ripple on press.
            isClickable = true
            isFocusable = true
        }

    private fun rounded(
        host: Activity,
        fill: Int,
        radius: Int,
        stroke: Int? = null,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = host.dp(radius).toFloat()
            setColor(fill)
            // On screens with density below 1, dp(1) truncates to 0, so the stroke is forced to at
            // least one pixel; at density 0.75, 1 × 0.75 gives 0, raised to 1.
            stroke?.let { setStroke(host.dp(1).coerceAtLeast(1), it) }
        }

    /**
     * Converts dp to pixels by truncation, not rounding: at density 2.75, 14 dp gives 38.5, stored
     * as 38.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
