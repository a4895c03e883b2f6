package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

import net.lingala.zip4j.ZipFile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Layered custom resources in a stage folder: one folder per category/target under .layers,
 * replacing one layer changes only it, and the loose files are the flat sum of the layers.
 */
object CustomLayers {
	const val MANIFEST = ".custom-layers.json"

	/** Layer key: category + the decimal target id (1..9 digits), if any */
	fun key(category: String, target: String = ""): String {
		// Categories hold only letters, so "<category>_" prefixes match that category's layers and
		// nothing else. Example: key("buttons", "12") gives "buttons_12".
		require(category.matches(Regex("[a-z]+")))
		require(target.isEmpty() || target.matches(Regex("[0-9]{1,9}")))
		return if (target.isEmpty()) category else "${category}_$target"
	}

	fun read(stage: File): JSONObject {
		val manifest = File(stage, MANIFEST).takeIf { it.isFile }
		val json = if (manifest != null) {
			// The manifest is capped at 2 MiB
			require(manifest.length() <= 2_097_152L)
			JSONObject(manifest.readText()).also {
				// Any other version fails with IllegalArgumentException instead of being read.
				require(it.getInt("version") == 1)
			}
		} else {
			// Without a manifest the default is returned and is not written to disk.
			JSONObject().put("version", 1).put("sequence", 0).put("layers", JSONObject())
		}
		return json
	}

	/** Names the layer holds for the given kind */
	fun names(stage: File, key: String, kind: String): Set<String> {
		// A missing layer or kind gives an empty set.
		val list = read(stage).getJSONObject("layers").optJSONObject(key)
			?.optJSONArray(kind) ?: return emptySet()
		return (0 until list.length()).map { list.getString(it) }.toSet()
	}

	private fun String.normalized() = replace('\\', '/').lowercase()

	private fun extract(archive: File, to: File) {
		// A missing archive adds nothing.
		if (!archive.isFile) return
		ZipFile(archive).use { zip ->
			zip.fileHeaders.filterNot { it.isDirectory }.forEach { record ->
				val name = record.fileName.normalized()
				// Entries under __db/ keep their path, the rest are flattened to the file name
				val target = CustomResourceStore.child(
					to,
					if (name.startsWith("__db/")) name
					else name.substringAfterLast('/')
				)
				// Flattened entries with the same file name overwrite one another, and the last
				// entry in the archive wins.
				target.parentFile!!.also { if (!it.isDirectory) check(it.mkdirs()) }
				zip.getInputStream(record).use { input ->
					java.io.FileOutputStream(target).use { input.copyTo(it) }
				}
			}
		}
	}

	/** One-time move of the files already on disk into a neutral "legacy" layer,
	 * which is the first source of the flattened sum. */
	fun migrate(stage: File) {
		// The manifest is written last, so an interrupted migration runs again from the start and
		// overwrites its earlier copies.
		if (File(stage, MANIFEST).isFile) return
		val legacy = File(stage, ".layers/legacy")
		// Archive contents go to the legacy layer; the archives themselves are skipped below
		extract(File(stage, "NEIZZIR/custom_active.astc.zip"), File(legacy, "textures"))
		extract(File(stage, "NEIZZIR/NEIZZIR.bpc"), File(legacy, "models"))
		stage.walkTopDown()
			.onEnter { it == stage || !it.name.startsWith('.') }
			.filter { it.isFile && !it.name.startsWith('.') }
			.filterNot {
				it.relativeTo(stage).invariantSeparatorsPath in setOf(
					"NEIZZIR/custom_active.astc.zip", "NEIZZIR/NEIZZIR.bpc"
				)
			}
			.toList().forEach { file ->
				CustomResourceStore.copy(
					file,
					CustomResourceStore.child(File(legacy, "files"), file.relativeTo(stage).invariantSeparatorsPath)
				)
			}
		// With no manifest yet, read returns the empty version-1 manifest, which marks the
		// migration as done.
		CustomResourceStore.write(File(stage, MANIFEST), read(stage))
	}

	/** Moves the legacy files that belong to (category, target) into their own layer,
	 * taking the id from the previous selection */
	fun adoptLegacy(
		stage: File,
		category: String,
		target: String,
		belongs: (kind: String, name: String) -> Boolean
	) {
		migrate(stage)
		val manifest = read(stage)
		val layers = manifest.getJSONObject("layers")
		val key = key(category, target)
		// An existing layer is never adopted again.
		if (layers.has(key)) return
		val layer = JSONObject()
			.put("category", category).put("target", target).put("mode", "custom")
			.put(
				"id",
				File(stage, ".custom-selection.json").takeIf { it.isFile }
					?.let { JSONObject(it.readText()).optString(key, "legacy") } ?: "legacy"
			)
			.put("order", 0).put("parameters", JSONObject()).put("absent", JSONArray())
		var adopted = false
		for (kind in listOf("textures", "models", "files")) {
			val dir = File(stage, ".layers/legacy/$kind")
			val records = JSONArray()
			if (dir.isDirectory)
				dir.walkTopDown().filter { it.isFile }.toList().forEach { file ->
					val name = file.relativeTo(dir).invariantSeparatorsPath
					if (!belongs(kind, name)) return@forEach
					if (kind == "models" && name.endsWith(".cls") &&
						!CustomCollisionMounts.isRecord(name)
					) {
						// A collision file is split into its records,
						// each stored as customcol_<name>.cls
						CustomCollisions.records(file.readBytes()).forEach { record ->
							val entry = "customcol_${record.name}.cls"
							val to = CustomResourceStore.child(stage, ".layers/$key/models/$entry")
							to.parentFile!!.also { if (!it.isDirectory) check(it.mkdirs()) }
							to.writeBytes(record.bytes)
							records.put(entry)
						}
					} else {
						CustomResourceStore.copy(file, CustomResourceStore.child(stage, ".layers/$key/$kind/$name"))
						records.put(name)
					}
					// Each adopted legacy file is removed, so it is not in both legacy and the new
					// layer of the sum.
					check(file.delete())
					adopted = true
				}
			layer.put(kind, records)
		}
		// The manifest is written only if at least one file moved, so nothing is recorded for a
		// target with no legacy files.
		if (adopted) {
			layers.put(key, layer)
			CustomResourceStore.write(File(stage, MANIFEST), manifest)
		}
	}

	/** The file kind/name from the newest other layer that has it; with [all], the layers
	 * of the whole category are skipped. Null if no such layer has it. */
	fun inherited(
		stage: File, category: String, target: String,
		kind: String, name: String, all: Boolean
	): File? {
		// Legacy files are never returned, because legacy is not a manifest key.
		val layers = read(stage).getJSONObject("layers")
		val self = key(category, target)
		return layers.keys().asSequence()
			.filter { it != self }
			.filter { !all || (it != category && !it.startsWith("${category}_")) }
			.sortedByDescending { layers.getJSONObject(it).optLong("order") }
			.map { CustomResourceStore.child(stage, ".layers/$it/$kind/$name") }
			.firstOrNull { it.isFile }
	}

	data class Payload(
		val textures: Map<String, File> = emptyMap(),
		val models: Map<String, File> = emptyMap(),
		val files: Map<String, File> = emptyMap(),
		val absent: Set<String> = emptySet(),
		val warnings: Set<String> = emptySet()
	)

	/**
	 * Replaces the layer for (category, target) and recompiles the loose files as the
	 * flat sum of the layers.
	 */
	fun replace(
		stage: File, category: String, target: String, id: String, stock: Boolean,
		payload: Payload, parameters: JSONObject = JSONObject(), resetAll: Boolean = false
	): JSONObject {
		migrate(stage)
		val manifest = read(stage)
		val layers = manifest.getJSONObject("layers")
		val key = key(category, target)
		// Layers replaced by this one: the own key, and with resetAll every layer of the category
		val retired = layers.keys().asSequence()
			.filter { it == key || (resetAll && (it == category || it.startsWith("${category}_"))) }
			.toList()
		val oldTextures = linkedSetOf<String>()
		val oldModels = linkedSetOf<String>()
		val oldFiles = linkedSetOf<String>()
		/**
		 * Names of the retired layers are collected before their folders are deleted, so the
		 * result can report them.
		 */
		retired.forEach { retiredKey ->
			oldTextures += names(stage, retiredKey, "textures")
			oldModels += names(stage, retiredKey, "models")
			oldFiles += names(stage, retiredKey, "files")
			CustomResourceStore.child(stage, ".layers/$retiredKey").also { if (it.exists()) check(it.deleteRecursively()) }
			layers.remove(retiredKey)
		}
		val layer = CustomResourceStore.child(stage, ".layers/$key")
		/**
		 * Sequence only grows, so the new layer gets the highest order and wins in flatten and
		 * inherited. Layers adopted with order 0 rank below it.
		 */
		val order = manifest.optLong("sequence") + 1
		layers.put(key, JSONObject()
			.put("category", category).put("target", target).put("id", id)
			.put("mode", if (stock) "stock" else "custom").put("order", order)
			.put("parameters", parameters)
			.put("textures", replacePut(layer, stage, "textures", payload.textures))
			.put("models", replacePut(layer, stage, "models", payload.models))
			.put("files", replacePut(layer, stage, "files", payload.files))
			.put("absent", JSONArray(payload.absent.toList()))
			.put("warnings", JSONArray(payload.warnings.toList())))
		manifest.put("sequence", order)
		CustomResourceStore.write(File(stage, MANIFEST), manifest)
		oldTextures += payload.textures.keys.map { it.normalized() }
		oldModels += payload.models.keys.map { it.normalized() }
		oldFiles += payload.files.keys + payload.absent
		// Rebuild the loose files as the flat sum of the layers
		flatten(stage, manifest)
		// Textures no longer in the archive are reported as removed
		val zipFile = File(stage, "NEIZZIR/custom_active.astc.zip").takeIf { it.isFile }
		val zipEntries = zipFile?.let {
			ZipFile(it).use { zip -> zip.fileHeaders.map { e -> e.fileName.normalized() }.toSet() }
		}.orEmpty()
		/**
		 * With no archive on disk, every old texture counts as removed.
		 */
		val removedTextures = oldTextures - zipEntries
		oldTextures.retainAll(zipEntries)
		val selection = File(stage, ".custom-selection.json").takeIf { it.isFile }
			?.let { JSONObject(it.readText()) } ?: JSONObject()
		// With resetAll, drop every selection of the category before storing the new one
		if (resetAll) selection.keys().asSequence()
			.filter { it == category || it.startsWith("${category}_") }.toList()
			.forEach(selection::remove)
		selection.put(key, if (stock) "@stock" else id)
		if (category == "buttons") selection.put("buttons_format", 1)
		CustomResourceStore.write(File(stage, ".custom-selection.json"), selection)
		return JSONObject().put("category", category).put("target", target).put("stock", stock)
			.put("textures", JSONArray(oldTextures.toList()))
			.put("models", JSONArray(oldModels.toList()))
			.put("removedTextures", JSONArray(removedTextures.toList()))
			.put("warnings", JSONArray(payload.warnings.toList()))
			.put("files", JSONArray(oldFiles.toList()))
			.put("parameters", parameters)
	}

	private fun replacePut(
		layer: File, stage: File, kind: String, sources: Map<String, File>
	): JSONArray {
		val names = JSONArray()
		sources.forEach { (name, source) ->
			val relative = if (kind == "files") name else name.normalized()
			// Model names must be flat. Textures may hold a '/' only as a key that
			// CustomTextureKey can decode.
			require(!(kind == "models" && relative.contains('/')))
			if (kind == "textures" && '/' in relative) {
				require(CustomTextureKey.decode(relative) != null)
			}
			CustomResourceStore.copy(source, CustomResourceStore.child(layer, "$kind/$relative"))
			// A legacy copy of the same entry is dropped
			CustomResourceStore.child(stage, ".layers/legacy/$kind/$relative").also { if (it.exists()) check(it.delete()) }
			names.put(relative)
		}
		return names
	}

	/**
	 * Order of the sum: legacy first, then layers by ascending order, so for the same name the
	 * newest layer's file wins. Legacy is never a manifest key, so it is always the base.
	 */
	private fun flatten(stage: File, manifest: JSONObject) {
		val layers = manifest.getJSONObject("layers")
		val keys = layers.keys().asSequence().toList()
			.sortedBy { layers.getJSONObject(it).getLong("order") }
		val sources = listOf("legacy") + keys
		// Loose files are rebuilt from the layers: every visible file outside dot-folders is deleted first
		stage.walkTopDown()
			.onEnter { it == stage || !it.name.startsWith('.') }
			.filter { it.isFile && !it.name.startsWith('.') }
			.toList().forEach { check(it.delete()) }
		fun collect(kind: String): Map<String, File> {
			val result = linkedMapOf<String, File>()
			sources.forEach { key ->
				val dir = File(stage, ".layers/$key/$kind")
				if (dir.isDirectory) {
					dir.walkTopDown().filter { it.isFile }.forEach { file ->
						val name = file.relativeTo(dir).invariantSeparatorsPath
						// Audio: one clip per slot whatever the extension,
						// a later layer replaces the earlier clip
						if (kind == "files" && file.extension.lowercase() in setOf("mp3", "wav", "ogg"))
							// Slots compare case-insensitively on the name without its extension.
							// Example: legacy "a.mp3" then a newer "A.ogg" leaves only "A.ogg".
							result.keys.filter {
								it.substringBeforeLast('.').lowercase() ==
									name.substringBeforeLast('.').lowercase()
							}.toList().forEach(result::remove)
						result[name] = file
					}
				}
				// Each layer's absent names are removed only after that layer's own files are
				// merged, so a later layer can supply the name again.
				if (kind == "files") layers.optJSONObject(key)?.optJSONArray("absent")
					?.let { array -> (0 until array.length()).forEach { result.remove(array.getString(it)) } }
			}
			return result
		}
		collect("textures").forEach { (name, file) -> CustomResources.putTexture(stage, file, name) }
		collect("models").forEach { (name, file) -> CustomResources.putModel(stage, file, name) }
		val files = collect("files")
		files.forEach { (name, file) -> CustomResourceStore.copy(file, CustomResourceStore.child(stage, name)) }
		val absent = linkedSetOf<String>()
		// The top-level absent list keeps only names that no layer supplies in the final sum.
		keys.forEach { key ->
			val array = layers.getJSONObject(key).optJSONArray("absent") ?: return@forEach
			(0 until array.length()).forEach {
				if (array.getString(it) !in files) absent += array.getString(it)
			}
		}
		manifest.put("absent", JSONArray(absent.toList()))
		CustomResourceStore.write(File(stage, MANIFEST), manifest)
	}
}
