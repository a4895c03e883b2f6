package com.norvavex.bronline.neizzir.fragments.particle

/**
 * Наложение слоя на готовый файл. Чистая функция от текста: ни диска,
 * ни платформы.
 */
object ParticleLayer {

    /**
     * @param previous что писало в файл прошлое наложение. Эти правки
     *   откатываются к исходным значениям, если в файле они остались
     *   нетронутыми.
     */
    fun apply(
        prepared: String,
        previous: List<Applied>,
        overrides: ParticleOverrides,
    ): Result {
        val lines = prepared.split('\n').toMutableList()

        // Строки эффектов по имени (первое поле); учитывается первое вхождение.
        val rows = LinkedHashMap<String, Pair<Int, MutableList<String>>>()
        for ((i, line) in lines.withIndex()) {
            if (line.isEmpty() || line.startsWith(";")) continue
            val f = line.split(' ').toMutableList()
            if (f.size < 41) continue
            rows.putIfAbsent(f[0].uppercase(), i to f)
        }

        // Своё прошлое возвращаем к исходному. То, что стоит уже не на том
        // значении, что мы когда-то вписали, не трогаем.
        for (old in previous) {
            val row = rows[old.effect.uppercase()] ?: continue
            val fields = row.second
            if (!old.column.same(fields[old.column.index], old.written)) continue
            fields[old.column.index] = old.base
        }

        // Записываем только по-настоящему изменённое.
        val written = ArrayList<Applied>()
        for (effect in overrides.names) {
            val row = rows[effect.uppercase()] ?: continue
            val fields = row.second
            for ((column, value) in overrides.of(effect)) {
                val old = fields[column.index]
                if (column.same(old, value)) continue
                written += Applied(effect, column, value, old)
                fields[column.index] = value
            }
        }
        for ((i, f) in rows.values) lines[i] = f.joinToString(" ")
        return Result(lines.joinToString("\n"), written)
    }

    fun encode(record: List<Applied>): String = buildString {
        for (a in record) append(a.effect).append('\t').append(a.column.name)
            .append('\t').append(a.written).append('\t').append(a.base).append('\n')
    }

    /** Строки, которые не разобрались, пропускаются. written и base обязаны
     *  быть числами, иначе строка отбрасывается. */
    fun decode(text: String): List<Applied> = text.lineSequence().mapNotNull { line ->
        val p = line.split('\t')
        if (p.size != 4) return@mapNotNull null
        val column = ParticleColumn.byName(p[1]) ?: return@mapNotNull null
        if (p[2].toDoubleOrNull() == null || p[3].toDoubleOrNull() == null) return@mapNotNull null
        Applied(p[0], column, p[2], p[3])
    }.toList()

    class Result(val text: String, val record: List<Applied>)

    /** То, что прошлое наложение написало в файл. [base] хранится, чтобы
     *  правку можно было откатить. */
    class Applied(val effect: String, val column: ParticleColumn, val written: String, val base: String)
}
