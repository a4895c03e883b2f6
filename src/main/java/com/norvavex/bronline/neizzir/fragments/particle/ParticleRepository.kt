package com.norvavex.bronline.neizzir.fragments.particle

import android.content.Context
import android.util.Log
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.handling.HandlingStock
import java.io.File
import java.io.IOException

/** Заводской particle.cfg и сохранённые правки. */
object ParticleRepository {

    private const val TAG = "ParticleRepository"
    private const val STOCK = "data/particle.cfg"

    /** Заводской particle.cfg из common.bpc; читается один раз и кешируется. */
    @Volatile private var stock: ByteArray? = null

    fun store(context: Context) = ParticleOverridesStore.inFilesDir(context.filesDir)

    @Throws(IOException::class)
    fun stock(context: Context): ByteArray {
        stock?.let { return it }
        // The second check under the lock stops two threads from both reading common.bpc;
        // @Volatile makes the unlocked read see the cached array.
        return synchronized(this) {
            stock?.let { return it }
            // Only the particle.cfg entry is pulled out of the resource.
            val entry = context.resources.openRawResource(R.raw.common).use { stream ->
                HandlingStock.readEntries(stream, setOf(STOCK))
            }
            (entry[STOCK] ?: throw IOException("Нет $STOCK в common.bpc")).also { stock = it }
        }
    }

    /** particle.cfg с наложенными сохранёнными правками. */
    @Throws(IOException::class)
    fun modified(context: Context): ByteArray =
        ParticleFile.parse(stock(context)).apply { apply(store(context).load()) }.toBytes()

    /**
     * Накладывает правки на подготовленный текст, снимая записанные в прошлый раз;
     * при ошибке возвращает prepared без изменений.
     */
    fun layerForLaunch(context: Context, prepared: String): String =
        runCatching {
            // Lists the fields written on the previous launch so they can be taken back before
            // today's edits are laid.
            val record = File(context.filesDir, "NEIZZIR/particle_applied.txt")
            val applied = if (record.isFile) ParticleLayer.decode(record.readText()) else emptyList()
            val edits = store(context).load()
            // Нечего снимать и нечего накладывать — текст остаётся как есть.
            if (applied.isEmpty() && edits.isEmpty) return@runCatching prepared
            val result = ParticleLayer.apply(prepared, applied, edits)
            // An empty record is passed as null rather than encoded.
            writeOrDelete(record, result.record.takeIf { it.isNotEmpty() }?.let(ParticleLayer::encode))
            Log.i(TAG, "particle.cfg: edited fields=${result.record.size}, taken back=${applied.size}")
            result.text
        }.getOrElse {
            Log.e(TAG, "Particle edits were not applied", it)
            prepared
        }
}
