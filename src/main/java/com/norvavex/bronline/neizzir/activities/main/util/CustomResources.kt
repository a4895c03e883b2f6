/*
 * Serializes custom resource installs and game-launch preparation behind one process-wide
 * ownership token, so only one of them touches the resource store at a time. Install entry points
 * acquire the token through exclusive, which runs recovery and then a store edit. The launch path
 * takes the token through beginLaunch, then relies on it in maintainForLaunch, and releases it
 * with endLaunch. finalizeForLaunch rewrites texdb.dat and config.dat in place, and each file is
 * written only when its lines actually change.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.os.Process
import android.util.Log
import com.norvavex.bronline.neizzir.activities.main.game.ServerModeManager
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicLong

object CustomResources {
    /**
     * Holds the token of the current owner, or 0 when no operation is running.
     */
    private val owner = AtomicLong(0)
    private val sequence = AtomicLong(0)
    /**
     * Holds the token taken by beginLaunch until endLaunch, or 0 when no launch holds ownership.
     */
    private var launchToken = 0L
    @Volatile private var runtimeStarted = false

    @JvmStatic
    fun markRuntimeStarted() { runtimeStarted = true }

    // Returns a fresh nonzero token when no other operation holds ownership, otherwise 0.
    @JvmStatic
    fun tryBeginOperation(): Long {
        // Each attempt draws a new number, even when it fails, so an old token can never match a
        // later owner. If A gets 1 and releases, and B then gets 3, a repeated endOperation(1)
        // changes nothing.
        val token = sequence.incrementAndGet()
        return if (owner.compareAndSet(0, token)) token else 0L
    }

    @JvmStatic
    fun endOperation(token: Long) {
        // A failed begin returns 0, so releasing it is ignored. The compare-and-set releases
        // ownership only if this token still holds it.
        if (token > 0) owner.compareAndSet(token, 0)
    }

    @Synchronized
    fun beginLaunch(): Boolean {
        val token = tryBeginOperation()
        if (token == 0L) return false
        launchToken = token
        return true
    }

    @Synchronized
    fun endLaunch() {
        // When no launch is held, launchToken is 0 and this call does nothing.
        endOperation(launchToken)
        launchToken = 0L
    }

    private fun store(context: Context) = CustomResourceStore(
        requireNotNull(context.getExternalFilesDir(null)?.parentFile),
    )

    fun <T> exclusive(action: () -> T): T {
        val token = tryBeginOperation()
        // Throws IllegalStateException, carrying a user-facing message, while an install or launch
        // holds ownership.
        check(token != 0L) { "Дождитесь завершения установки или запуска игры" }
        return try { action() } finally { endOperation(token) }
    }

    fun edit(context: Context, action: (File) -> Unit) {
        exclusive {
            // Recovery runs inside the ownership and before the edit, so no other install or
            // launch can interleave with it.
            LocalAssemblyInstaller.recover(context)
            store(context).edit(action)
        }
    }

    fun installFiles(context: Context, files: Map<String, File>) =
        edit(context) { folder ->
            files.forEach { (path, source) ->
                CustomResourceStore.copy(source, CustomResourceStore.child(folder, path))
            }
        }

    fun installTextures(context: Context, files: List<File>) = edit(context) { folder ->
        files.forEach { putTexture(folder, it, it.name) }
    }

    fun putTexture(folder: File, file: File, name: String) {
        CustomResourceStore.putArchiveFile(
            File(folder, "NEIZZIR/custom_active.astc.zip"), file, name,
        )
    }

    fun putModel(folder: File, file: File, name: String) {
        CustomResourceStore.putArchiveFile(File(folder, "NEIZZIR/NEIZZIR.bpc"), file, name)
    }

    internal fun putCatalogItem(
        stage: File,
        category: String,
        id: String,
        files: List<File>,
        buttonAliases: Map<String, Set<String>> = emptyMap(),
    ): List<String> {
        // Any other category fails with IllegalArgumentException.
        require(category in setOf("scopes", "blood", "buttons"))
        // Only .btx files, matched case-insensitively, become textures.
        val textureFiles = files.filter { it.extension.equals("btx", true) }
        check(category != "buttons" || buttonAliases.isNotEmpty()) { "Не найдена конфигурация кнопок" }
        // Aliases are passed only for buttons; every other category expands with an empty map.
        val textures = ButtonTextureAliases.expand(
            textureFiles,
            if (category == "buttons") buttonAliases else emptyMap(),
        )
        textures.forEach { (name, file) -> putTexture(stage, file, name) }
        // Each matching file is copied to the same target, so the last match wins.
        files.filter { it.name.equals("particle.cfg", true) }.forEach {
            CustomResourceStore.copy(it, File(stage, "data/particle.cfg"))
        }
        val selection = File(stage, ".custom-selection.json")
        // The existing selection is merged rather than replaced. For example, {"scopes":"a"}
        // followed by blood "b" becomes {"scopes":"a","blood":"b"}.
        val data = if (selection.isFile) JSONObject(selection.readText()) else JSONObject()
        data.put(category, id)
        if (category == "buttons") {
            data.put("buttons_format", 1)
        }
        CustomResourceStore.write(selection, data)
        // Returns the archive entry names written above.
        return textures.keys.toList()
    }

    fun installCatalogItem(
        context: Context,
        category: String,
        id: String,
        files: List<File>,
    ) = edit(context) { stage ->
        CustomInstaller(context).prepare(
            stage,
            JSONObject().put("category", category).put("action", "apply").put("id", id),
            files,
        )
    }

    /**
     * The item is stored under the id "edited". Files are keyed by lowercased name, so of two
     * names differing only in case, the later one is kept.
     */
    fun installGenerated(
        context: Context,
        category: String,
        files: List<File>,
        parameters: JSONObject,
    ) = edit(context) { stage ->
        CustomInstaller(context).prepare(
            stage,
            JSONObject()
                .put("category", category)
                .put("action", "apply")
                .put("id", "edited")
                .put("parameters", parameters),
            emptyList(),
            CustomLayers.Payload(files.associateBy { it.name.lowercase() }),
        )
    }

    internal fun installPayload(
        context: Context,
        category: String,
        id: String,
        payload: CustomLayers.Payload,
        target: String = "",
        parameters: JSONObject = JSONObject(),
    ) = edit(context) { stage ->
        CustomInstaller(context).prepare(
            stage,
            JSONObject()
                .put("category", category)
                .put("action", "apply")
                .put("id", id)
                .put("target", target)
                .put("parameters", parameters),
            emptyList(),
            payload,
        )
    }

    fun recover(context: Context) {
        store(context).recover()
    }

    fun maintainForLaunch(context: Context) {
        // Must run between beginLaunch and endLaunch. Failures inside maintenance are logged and
        // do not abort the launch.
        check(launchToken != 0L && owner.get() == launchToken) { "Resource maintenance requires launch ownership" }
        val root = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
        runCatching {
            ResourceMaintenance(root).run(runtimeStarted)
        }.onSuccess { Log.i("RESOURCE_MAINTENANCE", it.toString()) }
            .onFailure { Log.w("RESOURCE_MAINTENANCE", "Cleanup skipped", it) }
    }

    fun applyForLaunch(context: Context) {
        val server = ServerModeManager.isServerModeEnabled(File(context.filesDir, "settings.ini"))
        // The last argument is true only when the process is not 64-bit.
        store(context).applyForLaunch(server, true, !Process.is64Bit())
    }

    fun lostTextures(context: Context): List<String> {
        // Returns empty when external storage is unavailable or no set is active.
        val root = context.getExternalFilesDir(null)?.parentFile ?: return emptyList()
        return store(context).active()?.let { CustomTextureMounts.lost(it, root) } ?: emptyList()
    }

    fun commitLaunch(context: Context) {
        store(context).commitLaunch()
    }

    fun finalizeForLaunch(context: Context) {
        val files = requireNotNull(context.getExternalFilesDir(null))
        val active = store(context).active()
        // 64-bit runtime: restore the stock font when the custom set brings its own.
        if (Process.is64Bit() && active != null && File(active, "fonts/arial.ttf").isFile) {
            val target = File(files, "fonts/arial.ttf")
            // Copies the stock font over the target when one is available. Otherwise it deletes
            // the target, and check fails if that deletion fails.
            SborksStockResources.prepare(context).file("fonts/arial.ttf")?.let {
                CustomResourceStore.copy(it, target)
            } ?: check(!target.exists() || target.delete())
        }
        // Null when no set is active, which is reported to mount as a missing archive.
        val archive = active?.let { File(it, "NEIZZIR/custom_active.astc.zip") }
        val texdb = File(files, "data/texdb.dat")
        if (texdb.isFile) {
            val original = texdb.readLines()
            // The lines pass through CustomResourceStore.mount, which is told whether the archive
            // exists, and then through CustomTextureMounts.mount with the active set's databases.
            val next = CustomTextureMounts.mount(
                CustomResourceStore.mount(original, archive?.isFile == true),
                active?.let { CustomTextureMounts.databases(it, files.parentFile) } ?: emptySet(),
            )
            if (original != next) SborksStockResources.write(
                texdb,
                next.joinToString("\n", postfix = "\n"),
            )
        }
        // The config edit below applies only when the active set contains the model image.
        if (active == null || !File(active, "NEIZZIR/NEIZZIR.bpc").isFile) return
        // Put the model image line right before the first existing CDIMAGE entry.
        val config = File(files, "data/config.dat")
        val original = config.readLines()
        // Removes existing model entries regardless of case or slash direction, so repeated
        // launches never duplicate them. For example, "  cdimage NEIZZIR\NEIZZIR.bpc" splits into
        // ["cdimage", "NEIZZIR\NEIZZIR.bpc"], normalizes to "NEIZZIR/NEIZZIR.bpc" and is dropped.
        val withoutModel = original.filterNot {
            val parts = it.trim().split(Regex("\\s+"), 2)
            parts.size == 2 &&
                parts[0].equals("CDIMAGE", true) &&
                parts[1].replace('\\', '/').equals("NEIZZIR/NEIZZIR.bpc", true)
        }.toMutableList()
        // If there is no CDIMAGE line, the entry is appended at the end. For [A, CDIMAGE x] the
        // position is 1, giving [A, CDIMAGE NEIZZIR\NEIZZIR.bpc, CDIMAGE x].
        val position = withoutModel.indexOfFirst { it.trimStart().startsWith("CDIMAGE ", true) }
        withoutModel.add(
            if (position < 0) withoutModel.size else position,
            "CDIMAGE NEIZZIR\\NEIZZIR.bpc",
        )
        // A config already in this form is left unwritten.
        if (original != withoutModel) SborksStockResources.write(
            config,
            withoutModel.joinToString("\n", postfix = "\n"),
        )
    }
}
