package com.norvavex.bronline.neizzir.fragments.particle

/**
 * Импорт внешнего particle.cfg как набора значений параметров.
 *
 * Файл сравнивается с исходным файлом игры ([stock]). Эффекты идентифицируются
 * по имени, а не по номеру строки. Значения, совпавшие с исходными,
 * отбрасываются: в слой попадают только отличия.
 */
object ParticleImport {

    /**
     * @throws IllegalArgumentException если в файле нет ни одного эффекта этой игры
     */
    fun overrides(stock: ByteArray, imported: ByteArray): ParticleImported {
        val base = ParticleFile.parse(stock).effects.associateBy { it.name.uppercase() }
        val overrides = ParticleOverrides()
        var values = 0
        var unknown = 0
        var skipped = 0
        var known = 0

        val seen = HashSet<String>()
        for (effect in ParticleFile.parse(imported).effects) {
            val name = effect.name.uppercase()
            // Эффект, которого нет в исходном файле, только подсчитывается.
            val canon = base[name] ?: run { unknown++; continue }
            // В самом файле эффект мог встретиться дважды; второе вхождение
            // уже ни на что не влияет.
            if (!seen.add(canon.name)) continue
            known++

            val edits = LinkedHashMap<ParticleColumn, String>()
            for (column in ParticleColumn.entries) {
                // Значения сравниваются в нормализованном виде.
                val value = column.normalize(effect.value(column))
                if (column.same(value, canon.value(column))) continue
                // Нечитаемое значение идёт мимо, а не в слой.
                if (column.validate(value) != null) {
                    skipped++
                    continue
                }
                edits[column] = value
            }
            values += edits.size
            overrides.put(canon.name, edits)
        }

        require(known > 0) { "В файле нет строк эффектов particle.cfg этой игры" }
        return ParticleImported(overrides, values, unknown, skipped)
    }
}
