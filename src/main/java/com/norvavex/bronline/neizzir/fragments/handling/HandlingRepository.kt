/*
 * Prepares vehicle handling data for a game launch. The bundled common archive is parsed once into
 * a shared HandlingStock. Vehicle names merge baked entries with vehicles.json from the game's
 * cached client-jsons.zip and are cached per zip state. applyForLaunch passes saved overrides, the
 * drift flag and lazy stock and drift suppliers to HandlingPublisher, which writes
 * data/handling.cfg under external files.
 */
package com.norvavex.bronline.neizzir.fragments.handling

import android.content.Context
import android.util.Log
import com.norvavex.bronline.R
import java.io.File
import java.util.zip.ZipFile
import kotlin.text.Charsets

object HandlingRepository {

    private const val TAG = "HandlingRepository"

    @Volatile
    private var stock: HandlingStock? = null

    @Volatile
    private var names: Pair<Long, Map<Int, String>>? = null

    fun store(context: Context): HandlingOverridesStore =
        HandlingOverridesStore.inFilesDir(context.filesDir)

    /**
     * The volatile read skips locking once loaded; the second check inside synchronized stops two
     * threads from parsing the archive twice.
     */
    fun stock(context: Context): HandlingStock =
        stock ?: synchronized(this) {
            stock ?: context.resources.openRawResource(R.raw.common)
                .use(HandlingStock.Companion::read)
                .also { stock = it }
        }

    fun drift(context: Context): ByteArray =
        context.resources.openRawResource(R.raw.handling).use { it.readBytes() }

    fun names(context: Context): Map<Int, String> {
        val clientJsons = context.getExternalFilesDir(null)
            ?.let { File(it, "jsons/client-jsons.zip") }
        // The key is 0 when the zip is absent, otherwise modification time xor length, so a
        // replaced zip is parsed again.
        val key = if (clientJsons == null || !clientJsons.isFile) 0L
                  else clientJsons.lastModified() xor clientJsons.length()

        names?.let { (k, value) -> if (k == key) return value }

        val live = if (key == 0L || clientJsons == null) emptyMap()
            else runCatching {
                ZipFile(clientJsons).use { zip ->
                    val entry = zip.getEntry("vehicles.json") ?: return@use emptyMap()
                    // An entry outside 1 byte to 16 MiB throws, and runCatching turns that into an
                    // empty live map.
                    require(entry.size in 1..(16L shl 20))
                    HandlingNames.fromVehiclesJson(zip.getInputStream(entry).readBytes().toString(Charsets.UTF_8))
                }
            }.onFailure { Log.w(TAG, "vehicles.json of the game cache was not read", it) }
             .getOrDefault(emptyMap())

        // Live names come second, so for a duplicate id they replace the baked name.
        val merged = HandlingNames.baked() + live
        names = key to merged
        return merged
    }

    fun applyForLaunch(context: Context, iDrift: Int) {
        // Without external storage, nothing is published.
        val data = context.getExternalFilesDir("data") ?: return

        val outcome = HandlingPublisher.publish(
            target = File(data, "handling.cfg"),
            overrides = store(context).load(),
            driftOn = iDrift == 1,
            stock = { stock(context).handling },
            drift = { drift(context) },
            onError = { throwable ->
                Log.e(TAG, "Custom handling was not built; falling back", throwable)
            },
        )

        Log.i(TAG, "handling.cfg: $outcome")
    }
}
