/*
 * Runs a full-screen landscape editor where the user drags, resizes and hides on-screen control
 * buttons, then writes their layout back to JSON files. onCreate reads button entries from
 * custom-touchscreen.json in internal storage, applies deletion marks from touchscreen.json in
 * external storage, and builds one ImageView per entry whose tag is the ButtonConfig object
 * itself, so edits made through a view land directly in buttonConfigs. Tapping a button attaches
 * StretchHandles and a deletion overlay; handle drags update the view and its config, and
 * undo/redo replay snapshots of buttonConfigs onto the views. A separate chat image and a toggle
 * button keep their positions as key=value lines in a shared config.ini.
 */
package com.norvavex.bronline.neizzir.activities.hudeditor

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.google.android.material.card.MaterialCardView

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.abs

/**
 * Holds all editor state in the fields below; only one button can be selected at a time, because
 * selection is a single reference.
 */
class HudEditorActivity : AppCompatActivity() {

    /**
     * The button whose handles and overlay are showing, or null; dispatchTouchEvent and
     * removeCurrentSelection clear it.
     */
    private var currentSelectedButton: ImageView? = null
    /**
     * Handles of the selected button; replaced on each button tap and removed together with the
     * selection.
     */
    private var currentStretchHandles: HudEditorActivity.StretchHandles? = null
    private lateinit var container: ConstraintLayout
    /**
     * Loaded entries in file order. The same objects are stored as view tags, so drags and
     * deletion toggles change these entries directly, and saveStateForUndo snapshots them.
     */
    private val buttonConfigs = mutableListOf<ButtonConfig>()

    /**
     * Maps a button's base name, without the _deleted marker, to its icon; names not listed here
     * get the neizzir_faq drawable in onCreate.
     */
    private val buttonImageMap = mapOf(
        "carcamera" to R.drawable.neizzir3_cam_toggle,
        "voice" to R.drawable.neizzir3_off_micro,
        "menu" to R.drawable.neizzir3_hud_menu,
        "donat_store" to R.drawable.neizzir3_hud_donat_store,
        "interaction" to R.drawable.neizzir3_hud_interaction,
        "launch" to R.drawable.neizzir3_speedo_lwidget,
        "nitro" to R.drawable.neizzir3_hud_nitro,
        "hydraulic" to R.drawable.neizzir3_hydraulic_car,
        "accelerate" to R.drawable.neizzir3_sprint,
        "dive" to R.drawable.neizzir3_hud_dive,
        "entercar" to R.drawable.neizzir3_hud_car,
        "brake" to R.drawable.neizzir3_brake,
        "handbrake" to R.drawable.neizzir3_handbrake,
        "horn" to R.drawable.neizzir3_horn,
        "passengerentercar" to R.drawable.neizzir3_widget_get_in,
        "aim_melee_gun" to R.drawable.neizzir3_hud_lockon,
        "gun" to R.drawable.neizzir3_shoot,
        "gun_two" to R.drawable.neizzir3_shoot,
        "helpin" to R.drawable.neizzir3_helpin_widget,
        "move_left" to R.drawable.neizzir4_hud_arrow_left,
        "move_right" to R.drawable.neizzir4_hud_arrow_right,
        "baton" to R.drawable.neizzir4_nbaton_widget
    )

    /**
     * Each entry is a full snapshot of buttonConfigs, and the last undo entry is the current
     * state. redoStack holds states popped by undo and is cleared by every new snapshot.
     */
    private val undoStack = mutableListOf<List<ButtonConfig>>()
    private val redoStack = mutableListOf<List<ButtonConfig>>()

    /**
     * Created in setupChatButton, which onCreate calls after the buttons are built.
     */
    private lateinit var chatButton: ImageView

    /**
     * Fallbacks that match the defaults in loadChatButtonConfig and loadToggleConfig; onCreate
     * overwrites them from config.ini before the views are built.
     */
    private var chatPosX = 427.5f
    private var chatPosY = 5f

    private var togglePosX = 20f
    private var togglePosY = 20f

    /**
     * Smallest width and height, in pixels, that a handle drag may leave a button with.
     */
    private val minSize = 50f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 28 and above the window may draw into the short-edge display cutout, so buttons
        // can be placed across the whole landscape width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.neizzir_activity_hud_editor)

        // Root layout; buttons, handles, overlay, chat image and toggle are all added to it as
        // direct children.
        container = findViewById(R.id.neizzir3_activity_hud_editor)

        // Order matters here: the raw touchscreen.json must be copied out before
        // loadDeletionStates reads it, and both loads must finish before views are created from
        // buttonConfigs.
        copyTouchscreenJsonIfNotExists(this)
        loadConfig()
        loadDeletionStates()

        // config.ini lives in a config folder inside the parent of the external files directory;
        // the chat and toggle positions share this one file.
        val configFolder = File(getExternalFilesDir(null)?.parentFile, "config")
        if (!configFolder.exists()) configFolder.mkdirs()
        val configFile = File(configFolder, "config.ini")

        val (savedChatX, savedChatY) = loadChatButtonConfig(configFile)
        chatPosX = savedChatX
        chatPosY = savedChatY

        val (savedToggleX, savedToggleY) = loadToggleConfig(configFile)
        togglePosX = savedToggleX
        togglePosY = savedToggleY

        buttonConfigs.forEach { config ->
            val view = ImageView(this)

            // replace strips the marker wherever it occurs, so horn_deleted looks up horn; an
            // unmapped name falls back to neizzir_faq.
            val drawableRes = buttonImageMap[config.name.replace("_deleted", "")]
                ?: R.drawable.neizzir_faq

            view.setImageResource(drawableRes)
            view.scaleType = ImageView.ScaleType.FIT_XY

            // Size is in pixels and toInt truncates, so a stored width of 120.7 becomes 120.
            val lp = ConstraintLayout.LayoutParams(config.width.toInt(), config.height.toInt())
            view.layoutParams = lp
            view.elevation = 10f
            container.addView(view)

            // Position is set after addView, using x and y as absolute offsets inside the
            // container.
            view.x = config.x
            view.y = config.y
            // The tag ties the view to its config. saveConfig and applyState skip every child
            // without a ButtonConfig tag, such as the chat image, the toggle, the handles and the
            // overlay.
            view.tag = config

            // A "_deleted" suffix marks a button hidden by the user
            if (config.name.endsWith("_deleted")) {
                view.setColorFilter(-R.anim.abc_fade_in)
            }

            // Selecting a different button clears the old selection first; tapping the same button
            // again rebuilds its handles and overlay.
            view.setOnClickListener {
                if (currentSelectedButton != view) {
                    removeCurrentSelection()
                }
                currentSelectedButton = view
                currentStretchHandles?.remove()
                currentStretchHandles = StretchHandles(view, container)
                showDeletionOverlayNearButton(view, container)
            }

            // Runs once per created view, so after the loop the undo stack holds one snapshot for
            // each loaded button.
            saveStateForUndo()
        }

        // Added after the buttons so it is drawn above them; bringToFront also moves it to the end
        // of the child list.
        setupChatButton(configFile)

        val btnSave = findViewById<ImageButton>(R.id.neizzir_btnSave)
        val btnBack = findViewById<ImageButton>(R.id.neizzir_nazad)
        val btnUndo = findViewById<ImageButton>(R.id.neizzir4_btnUndo)
        val btnRedo = findViewById<ImageButton>(R.id.neizzir4_btnRedo)
        val toolbarCard = findViewById<MaterialCardView>(R.id.neizzir_toolbar_card)
        val hintCard = findViewById<MaterialCardView>(R.id.neizzir_hint_card)

        toolbarCard.elevation = 30f
        hintCard.elevation = 30f

        // Press feedback shrinks the button to 90% on down and restores it on up or cancel.
        // Returning false leaves the event to normal click handling, so the click listeners below
        // still fire.
        listOf(btnSave, btnBack, btnUndo, btnRedo).forEach { btn ->
            btn.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                }
                false
            }
        }

        // Writes view geometry to custom-touchscreen.json first, then copies the current deletion
        // marks into touchscreen.json.
        btnSave.setOnClickListener {
            saveConfig(container)
            saveDeletionStates()
            NeizzirToast.show(this, "✓ HUD сохранён", 0)
        }

        btnBack.setOnClickListener { finish() }
        btnUndo.setOnClickListener { undo() }
        btnRedo.setOnClickListener { redo() }

        // After five seconds the hint fades over 300 ms and is then set GONE, so it no longer
        // takes space or touches.
        hintCard.postDelayed({
            hintCard.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { hintCard.visibility = View.GONE }
                .start()
        }, 5000)

        // Created last so it sits above the other children; it hides or shows the save, back, undo
        // and redo buttons.
        setupSystemToggleButton(configFile, btnSave, btnBack, btnUndo, btnRedo)

        // System bars stay hidden and come back only briefly after a swipe.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Builds the draggable toggle that hides or shows the given system buttons and stores its own
     * position in configFile.
     */
    private fun setupSystemToggleButton(
        configFile: File,
        vararg systemButtons: ImageButton
    ) {
        val toggleButton = ImageButton(this).apply {
            setImageResource(R.drawable.neizzir5_ic_toggle)
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.WHITE)
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            x = togglePosX
            y = togglePosY
            elevation = 25f
        }

        // Touch state shared across events by the listener; systemsVisible starts true because the
        // buttons begin visible.
        var systemsVisible = true
        var dX = 0f; var dY = 0f
        var initialRawX = 0f; var initialRawY = 0f
        var isClick = false

        // A tap toggles the system buttons, a drag moves the toggle and saves its position
        toggleButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // dX and dY hold the offset from the finger to the view's corner, so the
                        // view keeps that offset while dragging instead of jumping under the
                        // finger.
                        initialRawX = event.rawX; initialRawY = event.rawY; isClick = true
                        dX = v.x - initialRawX; dY = v.y - initialRawY
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - initialRawX; val dy = event.rawY - initialRawY
                        // A move of more than 10 px on either axis turns the press into a drag for
                        // the rest of the gesture; smaller jitter still counts as a tap.
                        if (isClick && (abs(dx) > 10 || abs(dy) > 10)) isClick = false
                        if (!isClick) {
                            // Clamped so the toggle stays fully inside the container: with a
                            // container width of 2000 and a toggle width of 100, x ranges from 0
                            // to 1900.
                            val newX = (event.rawX + dX).coerceIn(0f, (container.width - v.width).toFloat())
                            val newY = (event.rawY + dY).coerceIn(0f, (container.height - v.height).toFloat())
                            v.x = newX; v.y = newY
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isClick) {
                            systemsVisible = !systemsVisible
                            // INVISIBLE keeps the hidden buttons' space in the layout; the icon
                            // turns black while they are hidden and white when shown.
                            systemButtons.forEach { it.visibility = if (systemsVisible) View.VISIBLE else View.INVISIBLE }
                            toggleButton.setColorFilter(if (systemsVisible) Color.WHITE else Color.BLACK)
                        } else {
                            // Only a drag saves the position; a tap writes nothing to config.ini.
                            togglePosX = v.x; togglePosY = v.y
                            saveToggleConfig(configFile, togglePosX, togglePosY)
                        }
                        return true
                    }
                }
                return false
            }
        })

        container.addView(toggleButton)
        toggleButton.bringToFront()
    }

    /**
     * Creates a fixed 600×300 px chat image at the loaded position and makes it draggable. It
     * carries no tag, so saveConfig and applyState ignore it.
     */
    private fun setupChatButton(configFile: File) {
        chatButton = ImageView(this).apply {
            setImageResource(R.drawable.neizzir4_chat)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = ViewGroup.LayoutParams(600, 300)
            x = chatPosX
            y = chatPosY
            elevation = 15f
        }
        container.addView(chatButton)
        chatButton.bringToFront()

        chatButton.setOnTouchListener(object : View.OnTouchListener {
            var dX = 0f
            var dY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Same finger-to-corner offset as the toggle, but every move drags at
                        // once; there is no tap threshold.
                        dX = v.x - event.rawX; dY = v.y - event.rawY
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The left edge is kept at 10 px or more and the top at 0 or more, and the
                        // image stays inside the container's right and bottom edges.
                        val newX = (event.rawX + dX).coerceIn(10f, (container.width - v.width).toFloat())
                        val newY = (event.rawY + dY).coerceIn(0f, (container.height - v.height).toFloat())
                        v.x = newX; v.y = newY
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // Every release rewrites config.ini, even after a tap with no movement.
                        chatPosX = v.x; chatPosY = v.y
                        saveChatButtonConfig(configFile, chatPosX, chatPosY)
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Returns the chat position from config.ini. It falls back to 427.5 and 5 when the file or a
     * key is missing or a value does not parse; if a key repeats, the last value that parses wins.
     */
    private fun loadChatButtonConfig(configFile: File): Pair<Float, Float> {
        var x = 427.5f
        var y = 5f
        if (configFile.exists()) {
            configFile.forEachLine { line ->
                when {
                    line.startsWith("fChatPosX=") -> x = line.substringAfter("fChatPosX=").toFloatOrNull() ?: x
                    line.startsWith("fChatPosY=") -> y = line.substringAfter("fChatPosY=").toFloatOrNull() ?: y
                }
            }
        }
        return Pair(x, y)
    }

    /**
     * Rewrites only the chat keys and keeps every other line. For the lines fChatPosX=1.0 and
     * fTogglePosX=20.0, saving 5 and 7 gives fChatPosX=5.0, fTogglePosX=20.0, fChatPosY=7.0. A
     * missing file is created with just the two chat keys.
     */
    private fun saveChatButtonConfig(configFile: File, x: Float, y: Float) {
        if (!configFile.exists()) { configFile.writeText("fChatPosX=$x\nfChatPosY=$y\n"); return }
        val lines = configFile.readLines().toMutableList()
        var xFound = false; var yFound = false
        for (i in lines.indices) {
            when {
                lines[i].startsWith("fChatPosX=") -> { lines[i] = "fChatPosX=$x"; xFound = true }
                lines[i].startsWith("fChatPosY=") -> { lines[i] = "fChatPosY=$y"; yFound = true }
            }
        }
        if (!xFound) lines.add("fChatPosX=$x")
        if (!yFound) lines.add("fChatPosY=$y")
        configFile.writeText(lines.joinToString("\n"))
    }

    /**
     * Same parsing as loadChatButtonConfig, applied to the toggle keys, with 20 and 20 as
     * fallbacks.
     */
    private fun loadToggleConfig(configFile: File): Pair<Float, Float> {
        var x = 20f; var y = 20f
        if (configFile.exists()) {
            configFile.forEachLine { line ->
                when {
                    line.startsWith("fTogglePosX=") -> x = line.substringAfter("fTogglePosX=").toFloatOrNull() ?: x
                    line.startsWith("fTogglePosY=") -> y = line.substringAfter("fTogglePosY=").toFloatOrNull() ?: y
                }
            }
        }
        return Pair(x, y)
    }

    /**
     * Same read, replace and append rewrite as saveChatButtonConfig, applied to the toggle keys of
     * the shared file.
     */
    private fun saveToggleConfig(configFile: File, x: Float, y: Float) {
        if (!configFile.exists()) { configFile.writeText("fTogglePosX=$x\nfTogglePosY=$y\n"); return }
        val lines = configFile.readLines().toMutableList()
        var xFound = false; var yFound = false
        for (i in lines.indices) {
            when {
                lines[i].startsWith("fTogglePosX=") -> { lines[i] = "fTogglePosX=$x"; xFound = true }
                lines[i].startsWith("fTogglePosY=") -> { lines[i] = "fTogglePosY=$y"; yFound = true }
            }
        }
        if (!xFound) lines.add("fTogglePosX=$x")
        if (!yFound) lines.add("fTogglePosY=$y")
        configFile.writeText(lines.joinToString("\n"))
    }

    /**
     * This runs before any child sees the press. A tap on another button therefore clears the old
     * selection on down, and that button's click listener then selects it on release.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch outside the selected button, its overlay and its handles clears the selection
        if (ev.action == MotionEvent.ACTION_DOWN) {
            currentSelectedButton?.let { button ->
                val extra = 40
                val buttonRect = Rect().also { button.getGlobalVisibleRect(it) }
                buttonRect.inset(-extra, -extra)
                val insideButton = buttonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())

                var insideOverlay = false
                currentDeletionOverlay?.let { overlay ->
                    val overlayRect = Rect().also { overlay.getGlobalVisibleRect(it) }
                    overlayRect.inset(-extra, -extra)
                    insideOverlay = overlayRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }

                var insideHandles = false
                currentStretchHandles?.let { stretchHandles ->
                    stretchHandles.handles.forEach { handle ->
                        val rect = Rect().also { handle.getGlobalVisibleRect(it) }
                        rect.inset(-extra, -extra)
                        if (rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) insideHandles = true
                    }
                }

                if (!insideButton && !insideOverlay && !insideHandles) removeCurrentSelection()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Fills buttonConfigs from the config array in internal custom-touchscreen.json. A missing
     * file leaves the list empty, and a JSON error stops reading at the failing entry while
     * keeping the entries already added.
     */
    private fun loadConfig() {
        val file = File(filesDir, "custom-touchscreen.json")
        if (file.exists()) {
            try {
                val jsonStr = file.readText()
                val jsonObject = JSONObject(jsonStr)
                // Each entry needs factor, height, name, width, x and y; a missing key throws
                // JSONException and ends the loop.
                val configArray: JSONArray = jsonObject.getJSONArray("config")
                for (i in 0 until configArray.length()) {
                    val obj = configArray.getJSONObject(i)
                    buttonConfigs.add(
                        ButtonConfig(
                            factor = obj.getDouble("factor").toFloat(),
                            height = obj.getDouble("height").toFloat(),
                            name = obj.getString("name"),
                            width = obj.getDouble("width").toFloat(),
                            x = obj.getDouble("x").toFloat(),
                            y = obj.getDouble("y").toFloat()
                        )
                    )
                }
            } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    /**
     * Applies deletion marks from external data/touchscreen.json. For each name ending in
     * _deleted, the first loaded entry with the same base name takes that name, so horn_deleted
     * there turns a loaded horn into horn_deleted. Names without the marker clear nothing.
     */
    private fun loadDeletionStates() {
        val deletionFile = File(getExternalFilesDir("data"), "touchscreen.json")
        if (deletionFile.exists()) {
            try {
                val jsonStr = deletionFile.readText()
                val configArray = JSONObject(jsonStr).getJSONArray("config")
                for (i in 0 until configArray.length()) {
                    val name = configArray.getJSONObject(i).getString("name")
                    if (name.endsWith("_deleted")) {
                        val baseName = name.removeSuffix("_deleted")
                        buttonConfigs.firstOrNull { it.name.removeSuffix("_deleted") == baseName }
                            ?.name = name
                    }
                }
            } catch (e: JSONException) { e.printStackTrace() }
        }
    }

    /**
     * Serialises every child tagged with a ButtonConfig, after copying the view's current position
     * and laid-out size into that config, and overwrites custom-touchscreen.json. The array
     * follows container child order.
     */
    private fun saveConfig(container: ConstraintLayout) {
        try {
            val jsonObject = JSONObject()
            val configArray = JSONArray()
            for (i in 0 until container.childCount) {
                val view = container.getChildAt(i)
                // Untagged children, such as handles, the overlay, the chat image, the toggle and
                // views from the layout file, are skipped.
                val config = view.getTag() as? ButtonConfig ?: continue
                config.x = view.x
                config.y = view.y
                config.width = view.width.toFloat()
                config.height = view.height.toFloat()
                val obj = JSONObject().apply {
                    put("factor", config.factor)
                    put("height", config.height)
                    put("name", config.name)
                    put("width", config.width)
                    put("x", config.x)
                    put("y", config.y)
                }
                configArray.put(obj)
            }
            jsonObject.put("config", configArray)
            val file = File(filesDir, "custom-touchscreen.json")
            file.parentFile?.mkdirs()
            file.writeText(jsonObject.toString())
        } catch (e: Exception) { throw e }
    }

    /**
     * Pushes the current names, marked or not, into the matching entries of touchscreen.json by
     * base name, then rewrites the whole JSON with its other fields kept. Entries without a loaded
     * match keep their names, and nothing happens if the file is absent.
     */
    private fun saveDeletionStates() {
        val deletionFile = File(getExternalFilesDir("data"), "touchscreen.json")
        if (!deletionFile.exists()) return
        try {
            val jsonStr = deletionFile.readText()
            val jsonObject = JSONObject(jsonStr)
            if (jsonObject.has("config")) {
                val configArray = jsonObject.getJSONArray("config")
                for (i in 0 until configArray.length()) {
                    val obj = configArray.getJSONObject(i)
                    val baseName = obj.getString("name").removeSuffix("_deleted")
                    buttonConfigs.firstOrNull { it.name.removeSuffix("_deleted") == baseName }
                        ?.let { obj.put("name", it.name) }
                }
            }
            deletionFile.writeText(jsonObject.toString())
        } catch (e: JSONException) { e.printStackTrace() }
    }

    /**
     * The single deletion overlay on screen, or null; showDeletionOverlayNearButton replaces it
     * and removeCurrentSelection removes it.
     */
    private var currentDeletionOverlay: ImageView? = null

    /**
     * Shows a 50 dp toggle icon next to the button: accept when the button is marked deleted,
     * cancel otherwise.
     */
    private fun showDeletionOverlayNearButton(button: ImageView, container: ConstraintLayout) {
        currentDeletionOverlay?.let { existingOverlay ->
            container.removeView(existingOverlay)
            currentDeletionOverlay = null
        }

        // Read once here; the click listener below keeps using this same object, which is also the
        // buttonConfigs entry.
        val config = button.tag as? ButtonConfig

        val overlay = ImageView(this)

        if (config?.name?.endsWith("_deleted") == true) {
            overlay.setImageResource(R.drawable.neizzir3_accept)
        } else {
            overlay.setImageResource(R.drawable.neizzir3_cancel)
        }

        val overlaySize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics
        ).toInt()

        val lp = ConstraintLayout.LayoutParams(overlaySize, overlaySize)
        overlay.layoutParams = lp

        val marginPx = 20

        // Placed 20 px to the right of the button, with no check against the right edge here;
        // updateDeletionOverlay adds that check.
        overlay.x = button.x + button.width + marginPx
        // Placed 20 px above the button unless that would cross the top edge, otherwise 20 px
        // below. With a 150 px overlay and the button at y 100, 100 − 150 − 20 is negative, so the
        // overlay goes below.
        overlay.y = if ((button.y - overlaySize - marginPx) < 0f)
            button.y + button.height + marginPx else button.y - overlaySize - marginPx

        container.addView(overlay)

        overlay.elevation = 20f
        currentDeletionOverlay = overlay

        overlay.setOnClickListener {
            if (config == null) return@setOnClickListener

            // Marking appends the suffix and keeps the overlay so the user can restore the button;
            // restoring strips the suffix and removes the overlay.
            if (!config.name.endsWith("_deleted")) {
                config.name += "_deleted"
                button.setColorFilter(-R.anim.abc_fade_in)
                overlay.setImageResource(R.drawable.neizzir3_accept)
            } else {
                config.name = config.name.removeSuffix("_deleted")
                button.clearColorFilter()
                container.removeView(overlay)
                currentDeletionOverlay = null
            }
            // Each toggle is saved to both files immediately, then recorded as an undo step.
            saveConfig(container)
            saveDeletionStates()
            saveStateForUndo()
        }
    }

    /**
     * Drops the handles, the overlay and the selection; each part is null-checked, so this can be
     * called when nothing is selected.
     */
    private fun removeCurrentSelection() {
        currentStretchHandles?.remove()
        currentStretchHandles = null
        currentDeletionOverlay?.let {
            container.removeView(it)
            currentDeletionOverlay = null
        }
        currentSelectedButton = null
    }

    /**
     * Draws one draggable handle per HandlePosition around a button in the same container, and
     * deletes them again in remove().
     */
    inner class StretchHandles(val button: ImageView, val container: ConstraintLayout) {

        /**
         * 15 dp converted to pixels; each handle is centred on a corner, an edge midpoint or the
         * centre of the button.
         */
        private val handleSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics
        ).toInt()

        private val handleMap: MutableMap<HandlePosition, ImageView> = mutableMapOf()

        init {
            HandlePosition.values().forEach { pos ->
                val handle = ImageView(this@HudEditorActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (pos == HandlePosition.CENTER) Color.GREEN else Color.WHITE)
                    }
                    layoutParams = ConstraintLayout.LayoutParams(handleSize, handleSize)
                }
                container.addView(handle)
                handleMap[pos] = handle
                handle.setOnTouchListener(HandleTouchListener(pos))
            }
            updatePositions()
        }

        /**
         * Exposed so that dispatchTouchEvent treats a touch on any handle as inside the selection.
         */
        val handles get() = handleMap.values

        /**
         * Recomputes every handle from the button's current x, y and size, one elevation level
         * above the button. A button at 100,200 sized 80×60 with 45 px handles puts TOP_RIGHT at
         * 157.5,177.5.
         */
        fun updatePositions() {
            val l = button.x; val t = button.y
            val r = button.x + button.width; val b = button.y + button.height

            handleMap[HandlePosition.TOP_LEFT]?.apply { x = l - handleSize / 2f; y = t - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.TOP_CENTER]?.apply { x = l + button.width / 2f - handleSize / 2f; y = t - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.TOP_RIGHT]?.apply { x = r - handleSize / 2f; y = t - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.CENTER_LEFT]?.apply { x = l - handleSize / 2f; y = t + button.height / 2f - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.CENTER]?.apply { x = l + button.width / 2f - handleSize / 2f; y = t + button.height / 2f - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.CENTER_RIGHT]?.apply { x = r - handleSize / 2f; y = t + button.height / 2f - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.BOTTOM_LEFT]?.apply { x = l - handleSize / 2f; y = b - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.BOTTOM_CENTER]?.apply { x = l + button.width / 2f - handleSize / 2f; y = b - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
            handleMap[HandlePosition.BOTTOM_RIGHT]?.apply { x = r - handleSize / 2f; y = b - handleSize / 2f; elevation = button.elevation + 1f; this.bringToFront() }
        }

        // The center handle moves the button, the others resize it from their side
        inner class HandleTouchListener(val pos: HandlePosition) : View.OnTouchListener {

            /**
             * Finger position and button edges are recorded on ACTION_DOWN, and each move is
             * measured from them, so deltas never accumulate.
             */
            private var initialRawX = 0f; private var initialRawY = 0f
            private var initialLeft = 0f; private var initialTop = 0f
            private var initialRight = 0f; private var initialBottom = 0f

            override fun onTouch(v: View, e: MotionEvent): Boolean {
                // Bounds come from the button's parent; without a parent the touch is ignored.
                val parentView = button.parent as? View ?: return false

                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        initialRawX = e.rawX; initialRawY = e.rawY
                        initialLeft = button.x; initialTop = button.y
                        initialRight = button.x + button.width; initialBottom = button.y + button.height
                        return true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Every release records a snapshot, including a tap with no movement.
                        saveStateForUndo()
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Edges start from the recorded values, and each handle shifts only its
                        // own edges by the finger delta.
                        val dx = e.rawX - initialRawX; val dy = e.rawY - initialRawY

                        var newLeft = initialLeft; var newTop = initialTop
                        var newRight = initialRight; var newBottom = initialBottom

                        when (pos) {
                            HandlePosition.TOP_LEFT -> { newLeft = initialLeft + dx; newTop = initialTop + dy }
                            HandlePosition.TOP_CENTER -> { newTop = initialTop + dy }
                            HandlePosition.TOP_RIGHT -> { newTop = initialTop + dy; newRight = initialRight + dx }
                            HandlePosition.CENTER_LEFT -> { newLeft = initialLeft + dx }
                            // The centre handle moves both edges by the same delta, keeping the
                            // size, then clamps the top-left corner so the whole button stays
                            // inside the parent.
                            HandlePosition.CENTER -> {
                                newLeft = initialLeft + dx; newTop = initialTop + dy
                                newRight = newLeft + (initialRight - initialLeft)
                                newBottom = newTop + (initialBottom - initialTop)
                                newLeft = newLeft.coerceIn(0f, parentView.width.toFloat() - button.width)
                                newTop = newTop.coerceIn(0f, parentView.height.toFloat() - button.height)
                            }
                            HandlePosition.CENTER_RIGHT -> { newRight = initialRight + dx }
                            HandlePosition.BOTTOM_LEFT -> { newLeft = initialLeft + dx; newBottom = initialBottom + dy }
                            HandlePosition.BOTTOM_CENTER -> { newBottom = initialBottom + dy }
                            HandlePosition.BOTTOM_RIGHT -> { newRight = initialRight + dx; newBottom = initialBottom + dy }
                        }

                        // Resizing clamp: no edge may leave the parent.
                        newLeft = newLeft.coerceAtLeast(0f)
                        newTop = newTop.coerceAtLeast(0f)
                        newRight = newRight.coerceAtMost(parentView.width.toFloat())
                        newBottom = newBottom.coerceAtMost(parentView.height.toFloat())

                        // If a resize leaves less than minSize, the dragged side is pushed back.
                        // Dragging the right edge to 130 with the left edge at 100 gives a width
                        // of 30, so the right edge becomes 150.
                        if (newRight - newLeft < minSize) {
                            when (pos) {
                                HandlePosition.TOP_LEFT, HandlePosition.CENTER_LEFT, HandlePosition.BOTTOM_LEFT ->
                                    newLeft = (newRight - minSize).coerceAtLeast(0f)
                                HandlePosition.TOP_RIGHT, HandlePosition.CENTER_RIGHT, HandlePosition.BOTTOM_RIGHT ->
                                    newRight = (newLeft + minSize).coerceAtMost(parentView.width.toFloat())
                                else -> {}
                            }
                        }
                        if (newBottom - newTop < minSize) {
                            when (pos) {
                                HandlePosition.TOP_LEFT, HandlePosition.TOP_CENTER, HandlePosition.TOP_RIGHT ->
                                    newTop = (newBottom - minSize).coerceAtLeast(0f)
                                HandlePosition.BOTTOM_LEFT, HandlePosition.BOTTOM_CENTER, HandlePosition.BOTTOM_RIGHT ->
                                    newBottom = (newTop + minSize).coerceAtMost(parentView.height.toFloat())
                                else -> {}
                            }
                        }

                        // Width and height are applied in pixels through the layout params; the
                        // new size appears after the next layout pass.
                        val newWidth = newRight - newLeft; val newHeight = newBottom - newTop

                        if (pos == HandlePosition.CENTER) {
                            button.x = newLeft; button.y = newTop
                        } else {
                            button.x = newLeft; button.y = newTop
                            val lp = button.layoutParams as ConstraintLayout.LayoutParams
                            lp.width = newWidth.toInt(); lp.height = newHeight.toInt()
                            button.layoutParams = lp
                        }

                        (button.tag as? ButtonConfig)?.apply {
                            // button.width and height still report the last laid-out size here, so
                            // the config can lag the new params until a later move. saveConfig
                            // reads the sizes again when saving.
                            x = button.x; y = button.y
                            width = button.width.toFloat(); height = button.height.toFloat()
                        }

                        // Handles and overlay follow the button on every move.
                        updatePositions()
                        updateDeletionOverlay()
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Removes only the handle views; the caller clears its own reference.
         */
        fun remove() {
            handleMap.values.forEach { container.removeView(it) }
        }
    }

    /**
     * Repositions the overlay after a move or resize. It goes to the right of the button unless it
     * would cross the container's right edge, then to the left; it goes above unless it would
     * cross the top, then below.
     */
    private fun updateDeletionOverlay() {
        val selected = currentSelectedButton ?: return
        val overlay = currentDeletionOverlay ?: return

        val overlaySize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics
        ).toInt()
        val marginPx = 20

        val lp = overlay.layoutParams as ConstraintLayout.LayoutParams
        lp.width = overlaySize
        lp.height = overlaySize
        overlay.layoutParams = lp

        val proposedX = selected.x + selected.width + marginPx
        val screenWidth = container.width

        overlay.x = if (proposedX + overlaySize > screenWidth) {
            selected.x - overlaySize - marginPx
        } else {
            selected.x + selected.width + marginPx
        }

        val proposedY = selected.y - overlaySize - marginPx
        overlay.y = if (proposedY < 0f) {
            selected.y + selected.height + marginPx
        } else {
            selected.y - overlaySize - marginPx
        }
    }

    /**
     * Stores copies of each config so later edits to the live objects do not change the snapshot,
     * then drops the redo history.
     */
    private fun saveStateForUndo() {
        undoStack.add(buttonConfigs.map { it.copy() })
        redoStack.clear()
    }

    /**
     * The top entry is the current state; it moves to redo and the one below is applied. With undo
     * [A, B, C], undo leaves [A, B], redo [C], and shows B. The bottom entry is never removed.
     */
    private fun undo() {
        if (undoStack.size > 1) {
            val current = undoStack.removeAt(undoStack.lastIndex)
            redoStack.add(current)
            val previous = undoStack.last()
            applyState(previous)
        }
    }

    /**
     * Moves the newest undone state back onto undo and applies it, so redo after the example above
     * restores C.
     */
    private fun redo() {
        if (redoStack.isNotEmpty()) {
            val next = redoStack.removeAt(redoStack.lastIndex)
            undoStack.add(next)
            applyState(next)
        }
    }

    /**
     * Matches views to snapshot entries by name with the marker removed, then copies position,
     * size, name and tint. Views with no matching entry stay unchanged.
     */
    private fun applyState(state: List<ButtonConfig>) {
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            val config = (view.tag as? ButtonConfig) ?: continue

            val newConfig = state.find { it.name.replace("_deleted", "") == config.name.replace("_deleted", "") }
            if (newConfig != null) {
                view.x = newConfig.x
                view.y = newConfig.y
                (view.layoutParams as ConstraintLayout.LayoutParams).apply {
                    width = newConfig.width.toInt()
                    height = newConfig.height.toInt()
                }
                // Reassigning the params makes the view request a new layout with the changed
                // size.
                view.layoutParams = view.layoutParams

                if (newConfig.name.endsWith("_deleted")) {
                    (view as ImageView).setColorFilter(
                        -R.anim.abc_fade_in, PorterDuff.Mode.SRC_ATOP
                    )
                } else {
                    (view as ImageView).clearColorFilter()
                }

                (view.tag as ButtonConfig).apply {
                    // Writes into the tag object, which is also the buttonConfigs entry, so the
                    // next snapshot and the next save see the restored values.
                    x = newConfig.x
                    y = newConfig.y
                    width = newConfig.width
                    height = newConfig.height
                    name = newConfig.name
                }
            }
        }
    }

    /**
     * Copies the bundled raw touchscreen resource to external data/touchscreen.json once. An
     * existing file is never overwritten, and nothing happens if external storage is unavailable.
     */
    private fun copyTouchscreenJsonIfNotExists(context: Context) {
        val externalDir = context.getExternalFilesDir("data")
        externalDir?.let { dir ->
            val targetFile = File(dir, "touchscreen.json")
            if (!targetFile.exists()) {
                try {
                    context.resources.openRawResource(R.raw.touchscreen).use { inputStream ->
                        targetFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                } catch (e: Exception) {
                    // A failed copy is only logged, and loadDeletionStates then finds no file.
                    e.printStackTrace()
                }
            }
        }
    }
}
