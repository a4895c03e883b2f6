package com.norvavex.bronline.neizzir.activities.main.settings

import kotlin.math.abs

object SettingsDefaults {

    const val MENU_COMMAND = "/neiz"
    private const val WINTER_DEFAULTS_APPLIED = "iWinter2026DefaultsApplied"

    private val decimalNumber = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")
    private val hexNumber = Regex("[+-]?0[xX]([0-9a-fA-F]+\\.?[0-9a-fA-F]*|\\.[0-9a-fA-F]+)([pP][+-]?\\d+)?")

    private data class VisualValue(
        val default: String,
        val low: Double,
        val high: Double,
        val integer: Boolean = false
    ) {
        fun normalize(raw: String?): String {
            val number = nativeNumber(raw)
            if (number == null || number.isInfinite() || number.isNaN()
                || integer && number % 1.0 != 0.0
            ) return default

            val clamped = number.coerceIn(low, high)
            if (clamped == number) return raw!!
            return if (integer) clamped.toInt().toString() else clamped.toFloat().toString()
        }
    }

    private val visuals = linkedMapOf(
        "" to VisualValue("0", 0.0, 3.0, true),
        "iSystemKeyboard" to VisualValue("0", 0.0, 1.0, true),
        "" to VisualValue("0", 0.0, 1.0, true),
        "iCrosshair" to VisualValue("0", 0.0, 1.0, true),
        "iCrosshairShape" to VisualValue("0", 0.0, 3.0, true),
        "fCrosshairSize" to VisualValue("8", 1.0, 40.0),
        "fCrosshairGap" to VisualValue("4", 0.0, 30.0),
        "fCrosshairThickness" to VisualValue("2", 1.0, 10.0),
        "fCrosshairOutline" to VisualValue("1", 0.0, 5.0),
        "fCrosshairDot" to VisualValue("0", 0.0, 10.0),
        "fCrosshairRotation" to VisualValue("0", -180.0, 180.0),
        "fCrosshairOffsetX" to VisualValue("0", -200.0, 200.0),
        "fCrosshairOffsetY" to VisualValue("0", -200.0, 200.0),
        "iWeather" to VisualValue("-1", -1.0, 5.0, true),
        "crosshairColorR" to VisualValue("1", 0.0, 1.0),
        "crosshairColorG" to VisualValue("1", 0.0, 1.0),
        "crosshairColorB" to VisualValue("1", 0.0, 1.0),
        "crosshairColorA" to VisualValue("1", 0.0, 1.0),
        "crosshairOutlineColorR" to VisualValue("0", 0.0, 1.0),
        "crosshairOutlineColorG" to VisualValue("0", 0.0, 1.0),
        "crosshairOutlineColorB" to VisualValue("0", 0.0, 1.0),
        "crosshairOutlineColorA" to VisualValue("1", 0.0, 1.0)
    ) - "" // entries whose key is left empty cannot be stored in an INI file


    val settings: Map<String, Map<String, String>> = linkedMapOf(
        "game" to linkedMapOf(
            "iKolokol" to "1",
            "iAntiShtraf" to "0",
            "iFastSprint" to "0",
            "iDuckAnim" to "0",
            "iShortCMD" to "1",
            "iHPBar" to "1",
            "iHitBox" to "0",
            "iAspectRatio" to "0",
            "fAspectRatio" to "1.3333",
            "iSpotlight" to "0",
            "iTracer" to "0",
            "isServer" to "0",
            "iBanners" to "1",
            "iVideoPleer" to "1",
            "iChatPos" to "0",
            "iChatSize" to "0",
            "" to "0"
        ).also { map -> for ((key, value) in visuals) map[key] = value.default } - "",

        "captcha" to linkedMapOf(
            "iAutoProcess" to "0",
            "iAutoCaptcha" to "0"
        ),

        "menu" to linkedMapOf(
            "szMenuCMD" to MENU_COMMAND
        ),

        "launcher" to linkedMapOf(
            "iDrift" to "0",
            "iFpsUp" to "0",
            "iSummer" to "0",
            "iStan" to "0",
            "iUnlockFPS" to "1",
            "iDelCarSnow" to "0",
            "iInfiniteAmmo" to "0",
            "iTime" to "0",
            "iStrip" to "0"
        )
    )

    val config: Map<String, Map<String, String>> = linkedMapOf(
        "config" to linkedMapOf(
            "fChatPosX" to "427.5",
            "fChatPosY" to "5.0",
            "fHealthBarWidth" to "300.0",
            "fHealthBarHeight" to "300.0",
            "fChatSizeX" to "400.0",
            "fChatSizeY" to "400.0"
        ),
        "tags" to linkedMapOf(
            "enabled" to "1",
            "nameToBarGapMul" to "1.200",
            "hpWidthRef_640" to "34.000",
            "hpHeightRef_480" to "16.000",
            "outlinePx" to "2.000",
            "roundPx" to "7.000",
            "armorGapPx" to "13.000",
            "showHpText" to "1",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "0.000",
            "" to "0.000",
            "" to "0.000",
            "" to "",
            "" to "75.000",
            "" to "11.000",
            "" to "20.000",
            "" to "",
            "" to "",
            "" to "34.000",
            "" to "40.000",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "40.000",
            "" to "40.000",
            "" to "40.000",
            "" to ""
        ) - "",
        "DamageInformer" to linkedMapOf(
            "enabled" to "1",
            "FontScale" to "1.2",
            "LifeSec" to "3.0",
            "RiseSpeed" to "0.35",
            "Shadow" to "1",
            "ShadowAlpha" to "66",
            "colBodyR" to "255",
            "colBodyG" to "60",
            "colBodyB" to "60",
            "colBodyA" to "255"
        )
    )

    fun sectionForKey(key: String): String =
        settings.entries.firstOrNull { key in it.value.keys }?.key ?: "game"

    fun mergeSettings(document: IniDocument) {
        document.ensureDefaults(settings)

        for ((key, descriptor) in visuals) {
            val current = document.readString("game", key)
            val normalized = descriptor.normalize(current)
            if (current != normalized) document.writeValue("game", key, normalized)
        }

        val menuCommand = document.readString("menu", "szMenuCMD")
            ?.removeSurrounding("\"")
            ?.trim()
            ?.ifEmpty { null }
            ?: MENU_COMMAND
        document.writeValue("menu", "szMenuCMD", menuCommand)

        if (document.readInt("launcher", WINTER_DEFAULTS_APPLIED, 0) < 1) {
            document.writeValue("launcher", "iSummer", 0)
            document.writeValue("launcher", "iDelCarSnow", 0)
            document.writeValue("launcher", WINTER_DEFAULTS_APPLIED, 1)
        }
    }

    fun mergeConfig(document: IniDocument) {
        document.ensureDefaults(config)
        document.ensureComment("#Чем меньше значение - тем больше ХП-бар")
    }

    fun readSettingInt(document: IniDocument, key: String, default: Int = 0): Int {
        val section = sectionForKey(key)
        val descriptor = visuals[key]
        if (descriptor?.integer == true) {
            return nativeNumber(descriptor.normalize(document.readString(section, key)))!!.toInt()
        }
        return document.readInt(section, key, default)
    }

    fun writeSetting(document: IniDocument, key: String, value: String) {
        val section = sectionForKey(key)
        val normalized = visuals[key]?.normalize(value) ?: value
        document.writeValue(section, key, normalized)
    }

    // Parses a decimal or hexadecimal number into a finite double;
    // non-zero values that round to zero or are subnormal are rejected.
    private fun nativeNumber(raw: String?): Double? {
        if (raw == null) return null
        val text = raw.trim()
        val hex = hexNumber.matches(text)
        if (!hex && !decimalNumber.matches(text)) return null
        val numberText = when {
            hex && !text.contains('p', ignoreCase = true) -> text + "p0"
            else -> text
        }
        val value = numberText.toDoubleOrNull() ?: return null
        if (value.isInfinite() || value.isNaN()) return null
        val significand = if (hex) {
            text.trimStart('+', '-').drop(2).substringBefore('p').substringBefore('P')
        } else {
            text.trimStart('+', '-').substringBefore('e').substringBefore('E')
        }
        if (value == 0.0 && significand.any { it != '0' && it != '.' }) return null
        return value.takeIf { it == 0.0 || abs(it) >= java.lang.Double.MIN_NORMAL }
    }
}
