package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IfpAniConverter {

    /**
     * Returns the ped.ani path, or null in server mode, without external storage, or without
     * ped.ifp; throws for files under 0x24 bytes.
     */
    suspend fun convert(context: Context): String? {

        return withContext(Dispatchers.IO) {
            // Пропускаем конвертацию, если включён серверный режим
            if (ServerModeManager.isServerModeEnabled(File(context.filesDir, "settings.ini"))) return@withContext null

            // Путь к папке anim
            val animDir = context.getExternalFilesDir("anim") ?: return@withContext null
            val ifp = File(animDir, "ped.ifp")
            if (!ifp.exists()) return@withContext null

            // Читаем все байты
            val list = ifp.readBytes().toMutableList()
            val size = list.size
            if (size < 8) throw IllegalArgumentException("IFP слишком короткий")

            // Извлекаем 4 байта (индексы 4..7)
            val extracted = list.subList(4, 8).toByteArray()

            // Удаляем их из списка
            list.subList(4, 8).clear()

            // The list is now 4 bytes shorter, so this requires an original of at least 0x24
            // bytes.
            if (list.size < 0x20) throw IllegalArgumentException("IFP некорректный: позиция 0x20")

            // Вставляем извлечённые байты на позицию 0x20
            val result = ByteArray(list.size + 4)
            System.arraycopy(list.toByteArray(), 0, result, 0, 0x20)
            System.arraycopy(extracted, 0, result, 0x20, 4)
            // Net effect: original bytes 4..7 land at 0x20..0x23, bytes 8..0x23 shift down to
            // 4..0x1F, later bytes stay put.
            System.arraycopy(list.toByteArray(), 0x20, result, 0x24, list.size - 0x20)

            // Записываем в новый файл ped.ani
            val ani = File(animDir, "ped.ani")
            // Written before ped.ifp is deleted, so a failed write keeps the source.
            ani.writeBytes(result)

            // Удаляем исходный ped.ifp
            ifp.delete()

            ani.absolutePath
        }
    }

    // Копирует список байтов в массив
    internal fun List<Byte>.toByteArray(): ByteArray {
        val size = this.size
        val bs = ByteArray(size)
        for (i in 0 until size) {
            bs[i] = this[i]
        }
        return bs
    }
}
