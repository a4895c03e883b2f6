package com.norvavex.bronline.neizzir.activities.main.settings

import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import com.norvavex.bronline.R
import java.io.File
import kotlin.math.roundToInt

/**
 * Binds the visual settings of [file] (crosshair, weather, system keyboard) to the views of
 * neizzir20_fragment_menu under [root]. Writes go through SettingsDefaults, which clamps them.
 */
class VisualSettingsBinder(
    private val root: View,
    private val repo: SettingsRepository,
    private val file: File
) {
    private class Slider(
        val seekId: Int,
        val labelId: Int,
        val key: String,
        val title: String,
        val low: Float,
        val high: Float,
        val step: Float
    ) {
        val integer get() = key.startsWith("i")
        fun valueAt(progress: Int): Float = ((low + progress * step) * 100).roundToInt() / 100f
        fun text(value: Float): String = "$title: " + if (integer) value.roundToInt() else value
    }

    private val toggles = listOf(
        R.id.neizzir20_visual_crosshair to "iCrosshair",
        R.id.neizzir20_visual_system_keyboard to "iSystemKeyboard"
    )

    private val sliders = listOf(
        Slider(R.id.neizzir20_visual_shape, R.id.neizzir20_visual_shape_value, "iCrosshairShape", "Форма прицела", 0f, 3f, 1f),
        Slider(R.id.neizzir20_visual_size, R.id.neizzir20_visual_size_value, "fCrosshairSize", "Размер", 1f, 40f, 1f),
        Slider(R.id.neizzir20_visual_gap, R.id.neizzir20_visual_gap_value, "fCrosshairGap", "Зазор", 0f, 30f, 1f),
        Slider(R.id.neizzir20_visual_thickness, R.id.neizzir20_visual_thickness_value, "fCrosshairThickness", "Толщина", 1f, 10f, 0.5f),
        Slider(R.id.neizzir20_visual_outline, R.id.neizzir20_visual_outline_value, "fCrosshairOutline", "Обводка", 0f, 5f, 0.5f),
        Slider(R.id.neizzir20_visual_dot, R.id.neizzir20_visual_dot_value, "fCrosshairDot", "Точка", 0f, 10f, 0.5f),
        Slider(R.id.neizzir20_visual_rotation, R.id.neizzir20_visual_rotation_value, "fCrosshairRotation", "Поворот", -180f, 180f, 5f),
        Slider(R.id.neizzir20_visual_offset_x, R.id.neizzir20_visual_offset_x_value, "fCrosshairOffsetX", "Сдвиг X", -200f, 200f, 1f),
        Slider(R.id.neizzir20_visual_offset_y, R.id.neizzir20_visual_offset_y_value, "fCrosshairOffsetY", "Сдвиг Y", -200f, 200f, 1f),
        Slider(R.id.neizzir20_visual_color_r, R.id.neizzir20_visual_color_r_value, "crosshairColorR", "Цвет: красный", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_color_g, R.id.neizzir20_visual_color_g_value, "crosshairColorG", "Цвет: зелёный", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_color_b, R.id.neizzir20_visual_color_b_value, "crosshairColorB", "Цвет: синий", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_color_a, R.id.neizzir20_visual_color_a_value, "crosshairColorA", "Цвет: прозрачность", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_outline_r, R.id.neizzir20_visual_outline_r_value, "crosshairOutlineColorR", "Обводка: красный", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_outline_g, R.id.neizzir20_visual_outline_g_value, "crosshairOutlineColorG", "Обводка: зелёный", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_outline_b, R.id.neizzir20_visual_outline_b_value, "crosshairOutlineColorB", "Обводка: синий", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_outline_a, R.id.neizzir20_visual_outline_a_value, "crosshairOutlineColorA", "Обводка: прозрачность", 0f, 1f, 0.05f),
        Slider(R.id.neizzir20_visual_weather, R.id.neizzir20_visual_weather_value, "iWeather", "Погода (-1 - как на сервере)", -1f, 5f, 1f)
    )

    // Set while refresh() moves the views, so their listeners write nothing back.
    private var refreshing = false

    init {
        for ((id, key) in toggles) {
            root.findViewById<CompoundButton>(id).setOnCheckedChangeListener { _, checked ->
                if (!refreshing) repo.writeKeyValue(file, key, checked)
            }
        }
        for (slider in sliders) {
            val seekBar = root.findViewById<SeekBar>(slider.seekId)
            seekBar.max = ((slider.high - slider.low) / slider.step).roundToInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    val value = slider.valueAt(progress)
                    root.findViewById<TextView>(slider.labelId).text = slider.text(value)
                    if (refreshing) return
                    if (slider.integer) repo.writeKeyValue(file, slider.key, value.roundToInt())
                    else repo.writeKeyValue(file, slider.key, value)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
    }

    /** Reloads every view from the file. */
    fun refresh() {
        refreshing = true
        try {
            for ((id, key) in toggles) {
                root.findViewById<CompoundButton>(id).isChecked = repo.readKeyValue(file, key) == 1
            }
            for (slider in sliders) {
                val value = repo.readFloat(file, SettingsDefaults.sectionForKey(slider.key), slider.key, slider.low)
                root.findViewById<SeekBar>(slider.seekId).progress =
                    ((value - slider.low) / slider.step).roundToInt()
                root.findViewById<TextView>(slider.labelId).text = slider.text(value)
            }
        } finally {
            refreshing = false
        }
    }
}
