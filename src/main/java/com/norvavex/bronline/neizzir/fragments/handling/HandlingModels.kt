package com.norvavex.bronline.neizzir.fragments.handling

/** Разбор списка моделей: строки между `cars` и `end`, поля через запятую. */
internal object HandlingModels {

    /**
     * Ключ из пятого поля → модели с этим ключом, в порядке файла.
     *
     * Записи с одинаковым ключом не схлопываются: каждая остаётся отдельной моделью.
     */
    fun parse(bytes: ByteArray): Map<String, List<HandlingModel>> {
        val result = LinkedHashMap<String, MutableList<HandlingModel>>()
        var inCars = false

        for (raw in String(bytes, Charsets.UTF_8).lineSequence()) {
            // The BOM is removed anywhere in the line, and everything after `#` is dropped, so a
            // field can never contain `#`.
            val line = raw.replace("\uFEFF", "").substringBefore('#').trim()
            if (line.isEmpty()) continue

            // Markers count only as a whole trimmed line. Lines outside `cars`…`end` are ignored,
            // and a later `cars` reopens the section.
            when (line) {
                "cars" -> {
                    inCars = true; continue
                }
                "end" -> {
                    inCars = false; continue
                }
            }
            if (!inCars) continue

            // 0 — id, 1 — модель, 3 — тип, 4 — ключ группы
            val cols = line.split(',').map { it.trim() }
            // A line with fewer than five fields, a non-integer id or an empty key is skipped
            // without notice.
            if (cols.size < 5) continue
            val id = cols[0].toIntOrNull() ?: continue
            if (cols[4].isEmpty()) continue

            result.getOrPut(cols[4]) { mutableListOf() }
                .add(HandlingModel(id = id, model = cols[1], type = cols[3]))
        }
        return result
    }
}
