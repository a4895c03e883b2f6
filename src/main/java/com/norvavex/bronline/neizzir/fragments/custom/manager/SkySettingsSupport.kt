/*
 * Edits a sky-settings JSON document shaped as an array of weathers, where each weather is an
 * array of time-slot objects keyed by field name. The field specs, grouped into sections, say
 * which keys can be edited and whether each one holds an RGB triple, a single number or a
 * four-element array. Callers resolve (weather, time) targets first, then show a formatted sample
 * averaged over them, and write user text back through parseValue, which checks it by kind before
 * storing it. The copy and restore helpers replace whole slot objects with copies made by a JSON
 * text round trip, so the slots do not share nested objects.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Логика изменения настроек неба (доступные времена, форматирование значений, массовые операции).
 */
object SkySettingsSupport {

    /**
     * arrayLength is the element count that an array kind must have; NUMBER has null because it
     * holds a scalar.
     */
    enum class FieldKind(val arrayLength: Int?) {
        RGB(3),
        NUMBER(null),
        ARRAY4(4)
    }

    data class FieldSpec(
        val key: String,
        val title: String,
        val description: String,
        val kind: FieldKind
    )

    data class Target(
        val weatherIndex: Int,
        val timeIndex: Int
    )

    data class TimeScope(
        val label: String,
        val indices: List<Int>
    )

    /**
     * Names for eight three-hour slots; timeLabels falls back to a 1-based slot name for any index
     * beyond these eight.
     */
    val timeSlotLabels = listOf("00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00", "21:00")

    /**
     * Each scope lists indices into timeSlotLabels; two consecutive slots cover six hours, e.g.
     * indices 2 and 3 are 06:00 and 09:00.
     */
    val basicTimeScopes = listOf(
        TimeScope("Все часы", timeSlotLabels.indices.toList()),
        TimeScope("Ночь 00:00-06:00", listOf(0, 1)),
        TimeScope("Утро 06:00-12:00", listOf(2, 3)),
        TimeScope("День 12:00-18:00", listOf(4, 5)),
        TimeScope("Вечер 18:00-00:00", listOf(6, 7))
    )

    val basicFields = listOf(
        field("SkyTopRGB", "Верх неба", "Верхний слой градиента неба", FieldKind.RGB),
        field("SkyBottomRGB", "Низ неба", "Нижний слой градиента неба", FieldKind.RGB),
        field("CloudRGB", "Облака", "Основной цвет облаков", FieldKind.RGB),
        field("FluffyBottomRGB", "Низ облаков", "Цвет нижней части облаков", FieldKind.RGB),
        field("SunCoreRGB", "Ядро солнца", "Центральный яркий цвет солнца", FieldKind.RGB),
        field("SunCoronaRGB", "Ореол солнца", "Цвет внешнего свечения солнца", FieldKind.RGB),
        field("SunSize", "Размер солнца", "Насколько крупным выглядит солнце", FieldKind.NUMBER)
    )

    private val lightingFields = listOf(
        field("AmbientRGB", "Общий свет", "Базовый свет в тени", FieldKind.RGB),
        field("AmbientPhysicalRGB", "Физический свет", "Свет от неба и окружения", FieldKind.RGB),
        field("DirectionalRGB", "Направленный свет", "Свет от солнца или луны", FieldKind.RGB),
        field("LightGnd", "LightGnd", "Сила освещения поверхности", FieldKind.NUMBER),
        field("LightShad", "LightShad", "Глубина теней", FieldKind.NUMBER),
        field("PoleShad", "PoleShad", "Затемнение объектов", FieldKind.NUMBER),
        field("Shad", "Shad", "Сила общей тени", FieldKind.NUMBER),
        field("SpriteBrght", "Яркость спрайтов", "Яркость бликов и спрайтов", FieldKind.NUMBER),
        field("SpriteSize", "Размер спрайтов", "Размер бликов и корон", FieldKind.NUMBER)
    )

    private val effectFields = listOf(
        field("FogStart", "Начало тумана", "С какой дистанции начинается туман", FieldKind.NUMBER),
        field("FarClip", "Дальность прорисовки", "Максимальная видимость сцены", FieldKind.NUMBER),
        field("PostFX1ARGB", "PostFX 1", "Первый слой постобработки", FieldKind.ARRAY4),
        field("PostFX2ARGB", "PostFX 2", "Второй слой постобработки", FieldKind.ARRAY4),
        field("WaterRGBA", "Цвет воды", "RGBA воды, где A отвечает за прозрачность", FieldKind.ARRAY4)
    )

    val advancedSections = listOf(
        "Небо и солнце" to basicFields,
        "Освещение" to lightingFields,
        "Эффекты и вода" to effectFields
    )

    /**
     * Keeps the first spec for each key, so a key listed in more than one section appears only
     * once.
     */
    val allFields: List<FieldSpec> = advancedSections.flatMap { it.second }.distinctBy { it.key }

    private fun field(
        key: String,
        title: String,
        description: String,
        kind: FieldKind
    ) = FieldSpec(
        key = key,
        title = title,
        description = description,
        kind = kind
    )

    fun weatherCount(json: JSONArray): Int = json.length()

    /**
     * The first weather's slot count stands for all weathers; an empty document gives 0 instead of
     * failing on index 0.
     */
    fun timeCount(json: JSONArray): Int {
        if (json.length() == 0) return 0
        return json.getJSONArray(0).length()
    }

    /**
     * With includeAll the "all weathers" entry takes position 0, so list position i+1 names
     * weather i.
     */
    fun weatherLabels(count: Int, includeAll: Boolean): List<String> {
        val base = (0 until count).map { index -> "Погода $index" }
        return if (includeAll) listOf("Все погоды") + base else base
    }

    fun timeLabels(count: Int): List<String> = (0 until count).map { index ->
        timeSlotLabels.getOrNull(index) ?: "Слот ${index + 1}"
    }

    /**
     * A null weatherIndex selects every weather. Time indices outside a weather's slot range are
     * dropped and duplicates collapse. Output is ordered by weather, then by ascending time,
     * whatever the input order: 2 weathers, 8 slots and times [3,2] give (0,2),(0,3),(1,2),(1,3).
     */
    fun resolveTargets(json: JSONArray, weatherIndex: Int?, timeIndices: List<Int>): List<Target> {
        val targets = mutableListOf<Target>()
        val weatherRange = if (weatherIndex == null) {
            0 until weatherCount(json)
        } else {
            weatherIndex..weatherIndex
        }
        val scopedTimes = timeIndices.toSet()

        for (currentWeatherIndex in weatherRange) {
            val weather = json.getJSONArray(currentWeatherIndex)
            for (timeIndex in 0 until weather.length()) {
                if (timeIndex in scopedTimes) {
                    targets.add(Target(currentWeatherIndex, timeIndex))
                }
            }
        }
        return targets
    }

    /**
     * A missing key or a JSON null formats as an empty string.
     */
    fun readValue(json: JSONArray, weatherIndex: Int, timeIndex: Int, spec: FieldSpec): String {
        val entry = json.getJSONArray(weatherIndex).getJSONObject(timeIndex)
        return formatValue(entry.opt(spec.key))
    }

    /**
     * Returns null when there are no targets, when the key is absent or null everywhere, or when
     * no value has the type the kind expects. For NUMBER, SunSize values 3 and 5 average to 4 and
     * give "4"; values 3 and 4 give "3.5".
     */
    fun sampleValue(json: JSONArray, targets: List<Target>, spec: FieldSpec): String? {
        if (targets.isEmpty()) return null

        val values = targets.mapNotNull { target ->
            json.getJSONArray(target.weatherIndex).getJSONObject(target.timeIndex).opt(spec.key)
                ?.takeIf { it != JSONObject.NULL }
        }
        if (values.isEmpty()) return null

        return when (spec.kind) {
            FieldKind.NUMBER -> {
                val numbers = values.filterIsInstance<Number>()
                if (numbers.isEmpty()) null else formatNumber(averageNumber(numbers))
            }
            FieldKind.RGB, FieldKind.ARRAY4 -> {
                val sample = values.filterIsInstance<JSONArray>()
                if (sample.isEmpty()) return null
                // Any array kind reaching this line has a fixed length, so the fallback to the
                // first sample's length is not taken.
                val length = spec.kind.arrayLength ?: sample.first().length()
                val averaged = JSONArray()
                for (index in 0 until length) {
                    // An array too short for this index is skipped for it; if no array has a
                    // number here, the whole sample is null. Example: [10,20,30] and [20,20,31]
                    // give 15,20,31, since 30.5 rounds up when every input is whole.
                    val numbers = sample.mapNotNull { array -> array.opt(index) as? Number }
                    if (numbers.isEmpty()) return null
                    averaged.put(averageNumber(numbers))
                }
                formatValue(averaged)
            }
        }
    }

    /**
     * Overrides are parsed separately for each entry; a parse error throws midway and leaves
     * earlier targets and keys already written.
     */
    fun applyOverrides(json: JSONArray, targets: List<Target>, overrides: Map<FieldSpec, String>) {
        targets.forEach { target ->
            val entry = json.getJSONArray(target.weatherIndex).getJSONObject(target.timeIndex)
            applyEntryOverrides(entry, overrides)
        }
    }

    fun applyEntryOverrides(entry: JSONObject, overrides: Map<FieldSpec, String>) {
        overrides.forEach { (spec, rawValue) ->
            entry.put(spec.key, parseValue(spec, rawValue))
        }
    }

    /**
     * The source is copied once before the loop because the loop also overwrites the slot at
     * timeIndex; every slot, the source position included, gets its own fresh copy.
     */
    fun copySlotToAllTimes(json: JSONArray, weatherIndex: Int, timeIndex: Int) {
        val weatherNode = json.getJSONArray(weatherIndex)
        val source = weatherNode.getJSONObject(timeIndex)
        val serialized = deepCopy(source)

        for (slotIndex in 0 until weatherNode.length()) {
            weatherNode.put(slotIndex, deepCopy(serialized))
        }
    }

    /**
     * Only position timeIndex changes in each weather; the other slots stay as they are.
     */
    fun copySlotToAllWeathers(json: JSONArray, weatherIndex: Int, timeIndex: Int) {
        val source = json.getJSONArray(weatherIndex).getJSONObject(timeIndex)
        val serialized = deepCopy(source)

        for (currentWeatherIndex in 0 until json.length()) {
            val weather = json.getJSONArray(currentWeatherIndex)
            weather.put(timeIndex, deepCopy(serialized))
        }
    }

    /**
     * Both documents must have this weather and slot; the copy stops later edits to the working
     * document from reaching the stock one.
     */
    fun restoreSlotFromStock(
        workingJson: JSONArray,
        stockJson: JSONArray,
        weatherIndex: Int,
        timeIndex: Int
    ) {
        val sourceEntry = stockJson.getJSONArray(weatherIndex).getJSONObject(timeIndex)
        workingJson.getJSONArray(weatherIndex).put(timeIndex, deepCopy(sourceEntry))
    }

    /**
     * NUMBER yields an Int or a Double, as parseNumberish decides; RGB needs three whole channels
     * in 0..255, ARRAY4 needs four numbers of any sign or size.
     */
    fun parseValue(spec: FieldSpec, text: String): Any {
        val clean = text.trim()
        if (clean.isEmpty()) {
            throw IllegalArgumentException("Пустое значение для ${spec.title}")
        }

        return when (spec.kind) {
            FieldKind.NUMBER -> parseNumberish(clean)
                ?: throw IllegalArgumentException("Неверное число для ${spec.title}")
            FieldKind.RGB -> parseArray(clean, expectedSize = 3, requireIntegers = true)
            FieldKind.ARRAY4 -> parseArray(clean, expectedSize = 4, requireIntegers = false)
        }
    }

    private fun parseArray(text: String, expectedSize: Int, requireIntegers: Boolean): JSONArray {
        // Empty tokens are dropped, so "1,,2,3" counts as three parts; "255, 128, 0" becomes
        // [255,128,0].
        val parts = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size != expectedSize) {
            throw IllegalArgumentException("Нужно указать $expectedSize значения через запятую")
        }

        return JSONArray().apply {
            parts.forEach { token ->
                val value = parseNumberish(token)
                    ?: throw IllegalArgumentException("Неверное значение: $token")
                if (requireIntegers) {
                    val intValue = value.toInt()
                    // "12.0" parses as a Double equal to its Int and is stored as 12; "12.5" is
                    // rejected.
                    if (value.toDouble() != intValue.toDouble()) {
                        throw IllegalArgumentException("Для цвета нужны целые числа")
                    }
                    if (intValue !in 0..255) {
                        throw IllegalArgumentException("Цветовые каналы должны быть в диапазоне 0..255")
                    }
                    put(intValue)
                } else {
                    put(value)
                }
            }
        }
    }

    /**
     * A token with a dot or an e is parsed as a Double, anything else as an Int: "1e3" gives
     * 1000.0 and "-5" gives -5, while "3000000000" overflows Int and returns null.
     */
    private fun parseNumberish(token: String): Number? {
        return if (token.contains('.') || token.contains('e', ignoreCase = true)) {
            token.toDoubleOrNull()
        } else {
            token.toIntOrNull()
        }
    }

    /**
     * Array elements are joined by commas without spaces, and a non-numeric element leaves an
     * empty string between its commas; other non-number values use toString.
     */
    private fun formatValue(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> ""
        value is JSONArray -> buildString {
            for (index in 0 until value.length()) {
                if (index > 0) append(',')
                append(formatNumber(value.opt(index) as? Number))
            }
        }
        value is Number -> formatNumber(value)
        else -> value.toString()
    }

    private fun formatNumber(number: Number?): String {
        if (number == null) return ""
        val value = number.toDouble()
        if (value.isNaN() || value.isInfinite()) return ""
        // Whole values print without a fraction, 2.0 as "2" and 2.5 as "2.5". roundToInt clamps to
        // the Int range, so 1e10 fails the comparison and prints as "1.0E10".
        return if (value == value.roundToInt().toDouble()) {
            value.roundToInt().toString()
        } else {
            value.toString()
        }
    }

    /**
     * The result is an Int when every input is whole, otherwise it is rounded to one decimal: 1.25
     * and 1.5 average to 1.375, which becomes 13.75, then 14, then 1.4.
     */
    private fun averageNumber(values: List<Number>): Number {
        val average = values.map(Number::toDouble).average()
        val rounded = values.all { it.toDouble() == it.toDouble().roundToInt().toDouble() }
        return if (rounded) {
            average.roundToInt()
        } else {
            ((average * 10).roundToInt()) / 10.0
        }
    }

    /**
     * Parsing the serialized text builds new nested objects and arrays, so the copy shares no
     * structure with the source.
     */
    private fun deepCopy(source: JSONObject): JSONObject = JSONObject(source.toString())
}
