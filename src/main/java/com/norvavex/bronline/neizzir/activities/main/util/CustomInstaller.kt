/*
 * Applies one customization request to a staging directory and returns the manifest it writes.
 * Replacement textures, models and loose files come from one of three sources: a generated
 * payload, downloaded files, or stock originals when the action is "stock". Every model's
 * materials are then rewritten to per-model texture aliases, and collisions are split out into
 * their own entries. Stock or assembly data is put back for anything the replaced layers held that
 * the new payload leaves uncovered, and the payload is validated and handed to
 * CustomLayers.replace. All working files live in a per-call cache directory that is deleted
 * before prepare returns, while the companion offers simpler folder installs and the sound slot
 * list.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.KolsonCustomBridge
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomAccess
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomCatalogRepository
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The one Context feeds catalog, alias and validation calls, and root is the base that every
 * lookup of the selected assembly under sborks/ resolves against.
 */
class CustomInstaller(private val context: Context) {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and then construction
     * throws instead of failing later inside an assembly lookup.
     */
    private val root = requireNotNull(context.getExternalFilesDir(null)?.parentFile)
    /**
     * Lowercasing makes map keys and name comparisons case-insensitive, so "Vest.MOD" and
     * "vest.mod" land on the same entry.
     */
    private fun norm(name: String) = name.lowercase()
    /**
     * A missing array gives an empty set, and repeated names collapse into one entry.
     */
    private fun strings(array: JSONArray?): Set<String> = if (array == null) emptySet() else buildList {
        for (index in 0 until array.length()) add(array.getString(index))
    }.toSet()

    /**
     * Returns the manifest that CustomLayers.replace produced, stamped and also saved as
     * .custom-request.json in the stage. Non-null generated takes priority over downloaded, and
     * restore ignores both.
     */
    fun prepare(stage: File, request: JSONObject, downloaded: List<File>, generated: CustomLayers.Payload? = null): JSONObject {
        val category = request.getString("category")
        // An unknown category fails here, before any directory is created or staged file is
        // touched.
        require(category in CustomCatalogRepository.allCategories)
        // optString yields an empty string for a missing key, so any other or absent action means
        // install.
        val restore = request.optString("action") == "stock"
        val target = request.optString("target")
        // && binds tighter than ||: sounds or genrl with an empty target count as all, e.g. sounds
        // with target "" gives true, while skins with target "" stays false unless the flag is
        // set.
        val all = request.optBoolean("all") || category in setOf("sounds", "genrl") && target.isEmpty()
        val key = CustomLayers.key(category, target)
        val parameters = request.optJSONObject("parameters") ?: JSONObject()
        // The random suffix keeps concurrent calls apart; check fails the call if the directory
        // cannot be created.
        val temporary = File(context.cacheDir, "custom-prepare-${UUID.randomUUID()}").apply { check(mkdirs()) }
        try {
            // The stock source is closed when this block ends, which happens before finally
            // removes the temporary directory it was given.
            return CustomStockSource(context, temporary).use { originals ->
                adoptLegacy(stage, category, target, parameters, generated)
                // Read after adoptLegacy so staged files claimed from before layering already
                // appear as layers here.
                val replacedJson = CustomLayers.read(stage).getJSONObject("layers")
                // Replaced layers are the exact category_target key, plus every layer of the
                // category when all is set.
                val replaced = replacedJson.keys().asSequence().filter { it == key || all && it.startsWith("${category}_") }.toList()
                // These three unions are what the replaced layers currently supply; later loops
                // restore every entry of them that the new payload doesn't cover.
                val oldTextures = replaced.flatMap { strings(replacedJson.getJSONObject(it).optJSONArray("textures")) }.toSet()
                val oldModels = replaced.flatMap { strings(replacedJson.getJSONObject(it).optJSONArray("models")) }.toSet()
                val oldFiles = replaced.flatMap { strings(replacedJson.getJSONObject(it).optJSONArray("files")) }.toSet()
                // Linked maps keep insertion order, and a later put for the same key replaces the
                // earlier file.
                val textures = linkedMapOf<String, File>()
                val models = linkedMapOf<String, File>()
                val files = linkedMapOf<String, File>()
                // Paths recorded here have no stock counterpart and are passed on as absent
                // instead of as files.
                val absent = linkedSetOf<String>()
                val warnings = linkedSetOf<String>()

                // Takes a stock loose file if there is one, otherwise marks the path as absent.
                fun loose(path: String) {
                    val file = originals.file(path)
                    if (file != null) files[path] = file else absent.add(path)
                }

                // Restore rebuilds the category from stock: old textures and models first, then
                // per-category defaults.
                if (restore) {
                    val currentTextures = linkedSetOf<String>()
                    val currentModels = linkedSetOf<String>()
                    // Names with the neiz_mat_ prefix, and names the stock source doesn't have,
                    // are left out.
                    oldTextures.filterTo(currentTextures) { !it.startsWith("neiz_mat_") && originals.hasTexture(it) }
                    currentModels.addAll(oldModels)
                    when (category) {
                        "accessories", "skins" -> if (!all) {
                            // A single target restores only the stock model named by parameters
                            // "model".
                            currentModels.add(prepareTargetModel(target, all, parameters))
                        } else {
                            // runBlocking holds the calling thread until the target list is
                            // fetched.
                            val targets = runBlocking { CustomAccess.targets(context, category) }
                            // Known model names become lowercase file names, e.g. "Vest" gives
                            // "vest.mod".
                            val known = (0 until targets.length()).map { norm(targets.getJSONObject(it).getString("model")) + ".mod" }.toSet()
                            // Only assembly models that are both known targets and present in
                            // stock are restored.
                            currentModels.addAll(assemblyNames().filter { it in known && it in originals.modelNames() })
                            // Known models packed into the staged NEIZZIR.bpc archive are restored
                            // as well, matched by lowercased base name.
                            File(stage, "NEIZZIR/NEIZZIR.bpc").takeIf(File::isFile)?.let { archive ->
                                ZipFile(archive).use { zip ->
                                    zip.fileHeaders.map { norm(it.fileName.substringAfterLast('/')) }.filterTo(currentModels) { it in known }
                                }
                            }
                        }
                        "scopes" -> currentTextures.add("sitem16.btx")
                        "sounds" -> soundSlots(category, parameters).forEach { files["NEIZZIR/$it.mp3"] = originals.hit(it) }
                        "map" -> originals.textures().filter { CustomTextureTargets.isMap(it.entry) }.mapTo(currentTextures) { it.key }
                        "sky" -> loose("data/timecyc.json")
                        "tcp" -> parameters.put("preset", 0)
                        "anim" -> loose("anim/ped.ani")
                        "blood" -> {
                            currentTextures.add("bloodsplat2.btx")
                            loose("data/particle.cfg")
                        }
                        "fonts" -> loose("fonts/arial.ttf")
                        "genrl" -> soundSlots(category, parameters).forEach { files["NEIZZIR/GENRL/Bank_006/$it.wav"] = originals.gun(it) }
                        "buttons" -> {
                            // Both alias keys and each of their mapped names go back to stock, but
                            // only where stock has that texture.
                            val aliases = ButtonTextureAliases.load(context)
                            aliases.keys.filterTo(currentTextures) { originals.hasTexture(it) }
                            aliases.values.flatten().filterTo(currentTextures) { originals.hasTexture(it) }
                        }
                    }
                    // Categories without a catalog give an empty list, so the loop below adds
                    // nothing for them.
                    val catalog = if (category in CustomCatalogRepository.categories) CustomCatalogRepository(context).localCatalog(category) else emptyList()
                    // For these categories the local catalog's install paths decide what returns:
                    // .btx only if stock has it, .mod always, and .cls split into one collision
                    // name per record.
                    if (category in setOf("buttons", "gunpuck", "models")) {
                        for (file in catalog.flatMap { it.item.installPaths }) {
                            val name = norm(file.path.substringAfterLast('/'))
                            if (name.endsWith(".btx") && originals.hasTexture(name)) currentTextures.add(name)
                            if (name.endsWith(".mod")) currentModels.add(name)
                            if (name.endsWith(".cls")) {
                                // The .cls comes from the selected assembly; each record inside
                                // becomes a customcol_<name>.cls entry.
                                extractAssemblyEntry(name, temporary)?.let { archive ->
                                    CustomCollisions.records(archive.readBytes()).mapTo(currentModels) { "customcol_${it.name}.cls" }
                                }
                            }
                        }
                    }
                    if (category == "foliage") CustomTextureTargets.foliage(context, originals).mapTo(currentTextures) { it.key }
                    for (name in currentTextures) {
                        // One name can resolve to several texture targets, and each is stored
                        // under its own key.
                        for (texture in originals.textureTargets(name)) textures[texture.key] = originals.texture(texture.key)
                    }
                    for (name in currentModels) {
                        // customcol_ .cls names take the stock collision, every other name the
                        // stock model.
                        models[name] = if (name.startsWith("customcol_") && name.endsWith(".cls")) originals.collision(name) else originals.model(name)
                    }
                    // Old loose files not already set are taken from stock or marked absent by
                    // loose.
                    oldFiles.filter { it !in files && it !in absent }.forEach { loose(it) }
                } else if (generated != null) {
                    // A generated payload is used as given, including its absent paths.
                    textures.putAll(generated.textures)
                    models.putAll(generated.models)
                    files.putAll(generated.files)
                    absent.addAll(generated.absent)
                } else {
                    // Downloaded .btx files go through the alias expansion, with aliases only for
                    // buttons; other categories pass an empty map.
                    textures.putAll(ButtonTextureAliases.expand(downloaded.filter { it.extension.equals("btx", true) }, if (category == "buttons") ButtonTextureAliases.load(context) else emptyMap()))
                    for (file in downloaded) {
                        val name = norm(file.name)
                        when {
                            // A .cls download is split into its records, each stored as its own
                            // model entry.
                            file.extension.equals("cls", true) -> models.putAll(CustomCollisions.split(file, temporary))
                            // For skins and accessories a downloaded skin.mod is renamed to the
                            // target model, e.g. model "Vest.mod" gives key "vest.mod"; any other
                            // .mod keeps its lowercased name.
                            file.extension.equals("mod", true) -> models[if ((category == "skins" || category == "accessories") && name == "skin.mod") prepareTargetModel(target, all, parameters) else name] = file
                            // These three names always map to fixed stage paths whatever their
                            // folder in the download.
                            name == "particle.cfg" -> files["data/particle.cfg"] = file
                            name == "arial.ttf" -> files["fonts/arial.ttf"] = file
                            name == "ped.ani" -> files["anim/ped.ani"] = file
                            category in setOf("sounds", "genrl") && file.extension.lowercase() in setOf("mp3", "wav", "ogg") -> {
                                val directory = if (category == "sounds") "NEIZZIR/" else "NEIZZIR/GENRL/Bank_006/"
                                val slot = parameters.optString("slot")
                                // A local id copies one file into every selected slot: sounds
                                // always get .mp3, genrl keeps the source extension, e.g. no slot
                                // gives sound_1.mp3, sound_2.mp3 and sound_3.mp3.
                                val local = request.optString("id").startsWith("local:")
                                if (local) {
                                    soundSlots(category, parameters).forEach { files["$directory$it.${if (category == "sounds") "mp3" else file.extension.lowercase()}"] = file }
                                } else if (slot.isBlank() || name.substringBeforeLast('.') == slot) {
                                    val output = if (category == "sounds") file.nameWithoutExtension.lowercase() + ".mp3" else name
                                    files[directory + output] = file
                                }
                            }
                            // The bank inside generic.bpc supplies one file per selected slot.
                            category == "genrl" && name == "generic.bpc" -> extractGunBundle(file, temporary, files, parameters)
                        }
                    }
                }

                // Collects every material texture a model refers to so those plain entries can be
                // dropped once aliases replace them.
                val generatedTextures = linkedSetOf<String>()
                // The scope plus the model name keys each alias, so the same material in two
                // models or targets can get separate names.
                val textureScope = "$category:$target"
                val isolatedTextures = linkedMapOf<String, File>()
                // First pass runs every .mod through validatePayload into a decoded copy; the list
                // copy lets values be replaced during the loop, and .cls entries are skipped.
                models.entries.toList().forEach { (name, file) ->
                    if (!name.endsWith(".mod")) return@forEach
                    val validated = File(temporary, "decoded-$name")
                    KolsonCustomBridge.validatePayload(this.context, file, validated)
                    models[name] = validated
                }
                models.entries.toList().forEach { (name, file) ->
                    if (!name.endsWith(".mod")) return@forEach
                    val local = linkedMapOf<String, File>()
                    // Returns the alias for a material or null when no source exists. Install
                    // looks in the payload, then the assembly, then stock; restore uses stock only
                    // and throws for a required material it lacks.
                    fun materialSource(material: String, required: Boolean): String? {
                        val texture = "$material.btx"
                        val alias = CustomModelMaterials.alias("$textureScope:$name", material)
                        generatedTextures.add(texture)
                        val source = if (restore) originals.textureOrNull(texture)
                        else textures[texture] ?: extractAssemblyEntry(texture, temporary) ?: originals.textureOrNull(texture)
                        if (restore && required && source == null) error("Нет штатного исходника: $texture")
                        if (source == null) return null
                        local["$alias.btx"] = source
                        return alias
                    }
                    // The second callback marks the material as required, so only that kind can
                    // abort a restore.
                    val rewritten = CustomModelMaterials.rewriteUsed(file.readBytes(), { materialSource(it, false) }, { materialSource(it, true) })
                    // Optional materials without a source stay in the model and are reported as
                    // warnings, not errors.
                    rewritten.missing.forEach { warnings += "${name.removeSuffix(".mod")}: $it — используется цвет материала" }
                    val output = File(temporary, "material-$name")
                    output.writeBytes(rewritten.bytes)
                    models[name] = output
                    isolatedTextures += local
                }
                // Skins and accessories keep no plain textures at all; other categories drop only
                // those referenced as materials and keep the rest.
                if (category in setOf("skins", "accessories")) textures.clear() else generatedTextures.forEach(textures::remove)
                // Aliased textures go in after the clear so they survive it.
                textures += isolatedTextures
                // Old textures not covered by the new set are brought back; neiz_mat_ names are
                // never restored.
                for (name in oldTextures) {
                    if (name.startsWith("neiz_mat_")) continue
                    if (CustomTextureKey.coveredBy(name, textures.keys)) continue
                    // When installing, a texture still supplied by another layer is left to that
                    // layer.
                    if (!restore && CustomLayers.inherited(stage, category, target, "textures", name, all) != null) continue
                    val targets = originals.textureTargets(name)
                    // A name with no stock targets can only come from the assembly, and only when
                    // installing.
                    if (targets.isEmpty()) {
                        if (!restore) extractAssemblyEntry(name, temporary)?.let { textures[name] = it }
                        continue
                    }
                    for (texture in targets) {
                        val entry = texture.key
                        if (CustomTextureKey.coveredBy(entry, textures.keys)) continue
                        if (!restore && CustomLayers.inherited(stage, category, target, "textures", entry, all) != null) continue
                        // Restore always takes stock; install prefers the assembly copy and falls
                        // back to stock.
                        textures[entry] = (if (restore) null else extractAssemblyEntry(entry, temporary)) ?: originals.texture(entry)
                    }
                }
                if (!restore) {
                    // A model that used to carry its own collision needs the stock collision back when the new one has none.
                    for ((name, file) in models.toMap()) {
                        if (!name.endsWith(".mod")) continue
                        // The first copy of this model found in any replaced layer's models
                        // folder.
                        val old = replaced.asSequence().map { File(stage, ".layers/$it/models/$name") }.firstOrNull { it.isFile }
                        if (old != null && CustomCollisions.embedded(old.readBytes()).isNotEmpty() && CustomCollisions.embedded(file.readBytes()).isEmpty()) {
                            val collision = "customcol_${name.removeSuffix(".mod")}.cls"
                            models[collision] = originals.collision(collision)
                        }
                    }
                }
                // Embedded collisions are written out as separate customcol_ entries.
                for ((name, file) in models.toMap()) {
                    if (!name.endsWith(".mod")) continue
                    val embedded = CustomCollisions.embedded(file.readBytes())
                    if (embedded.isNotEmpty()) {
                        // More than one embedded record fails the whole request.
                        check(embedded.size == 1) { "Несколько встроенных коллизий: $name" }
                        val keyName = name.removeSuffix(".mod")
                        // Bytes 8..30 of the record hold its name; write the model name there.
                        val bytes = embedded.single().bytes.copyOf()
                        bytes.fill(0, 8, 30)
                        val encoded = keyName.toByteArray(Charsets.US_ASCII)
                        // fill zeroes indexes 8 through 29, 22 bytes, so a name longer than 22
                        // ASCII bytes fails; "vest" fills 8..11 and the rest stays zero.
                        require(encoded.size <= 22)
                        encoded.copyInto(bytes, 8)
                        val keyCol = "customcol_$keyName.cls"
                        // An explicit collision entry already in models wins over the embedded
                        // copy.
                        if (keyCol !in models) models[keyCol] = File(temporary, keyCol).apply { writeBytes(bytes) }
                        continue
                    }
                    // On restore a model without an embedded collision gets the stock one only if
                    // the old layers, an old embedded copy, the assembly model or the assembly
                    // collision show it had one.
                    if (restore) {
                        val keyCol = "customcol_${name.removeSuffix(".mod")}.cls"
                        val oldEmbedded = replaced.any { layer ->
                            val old = File(stage, ".layers/$layer/models/$name")
                            old.isFile && CustomCollisions.embedded(old.readBytes()).isNotEmpty()
                        }
                        val source = extractAssemblyEntry(name, temporary)
                        val assemblyEmbedded = if (source != null) {
                            val decoded = File(temporary, "collision-base-$name")
                            KolsonCustomBridge.validatePayload(this.context, source, decoded)
                            CustomCollisions.embedded(decoded.readBytes()).isNotEmpty()
                        } else false
                        if (keyCol !in models) {
                            // With none of these signs the model is left without a separate
                            // collision.
                            if (keyCol !in oldModels && !oldEmbedded && !assemblyEmbedded && extractAssemblyCollision(keyCol, temporary) == null) continue
                            models[keyCol] = originals.collision(keyCol)
                        }
                    }
                }
                // Old models the new payload lacks are restored, except those another layer still
                // supplies when installing.
                for (name in oldModels - models.keys) {
                    if (!restore && CustomLayers.inherited(stage, category, target, "models", name, all) != null) continue
                    models[name] = when {
                        // Collisions come from the assembly when installing, falling back to
                        // stock; restore uses stock directly.
                        name.startsWith("customcol_") && name.endsWith(".cls") -> (if (restore) null else extractAssemblyCollision(name, temporary)) ?: originals.collision(name)
                        restore -> originals.model(name)
                        else -> extractAssemblyEntry(name, temporary) ?: originals.model(name)
                    }
                }
                // Old loose files neither provided nor marked absent are put back.
                for (path in oldFiles - files.keys - absent) {
                    // Unlike the texture and model loops, this check also applies when restoring.
                    if (CustomLayers.inherited(stage, category, target, "files", path, all) != null) continue
                    // A sound slot already filled under another extension is dropped instead of restored.
                    val replacedSlot = File(path).extension.lowercase() in setOf("mp3", "wav", "ogg") &&
                        files.keys.any { it.substringBeforeLast('.').equals(path.substringBeforeLast('.'), true) }
                    if (replacedSlot) {
                        absent.add(path)
                        continue
                    }
                    // The assembly is searched by base name only, and only when installing.
                    val assembled = if (restore) null else extractAssemblyEntry(path.substringAfterLast('/'), temporary)
                    if (assembled != null) files[path] = assembled else loose(path)
                }
                // Each known loose file kind is checked before anything is written into the stage.
                files["fonts/arial.ttf"]?.let { CustomPayloadValidation.font(it) }
                files["anim/ped.ani"]?.let { KolsonCustomBridge.validatePayload(this.context, it) }
                files["data/timecyc.json"]?.let { KolsonCustomBridge.validatePayload(this.context, it, kind = 2) }
                files.filterKeys { it.startsWith("data/timecyclePresets/") }.values.forEach {
                    KolsonCustomBridge.validatePayload(this.context, it, kind = 3)
                }
                // Second validation runs on the rewritten models, after material aliasing, so the
                // bytes that get staged are the ones checked.
                models.entries.toList().forEach { (name, file) ->
                    if (!name.endsWith(".mod")) return@forEach
                    val verified = File(temporary, "verified-$name")
                    KolsonCustomBridge.validatePayload(this.context, file, verified)
                    models[name] = verified
                }
                // Sound checks run only for installed files, not for stock ones taken on restore.
                if (!restore) {
                    files.filterKeys { it.startsWith("NEIZZIR/") && it.substringAfterLast('.').lowercase() in setOf("mp3", "wav") }
                        .values.forEach(CustomPayloadValidation::sound)
                }
                // An empty payload is an error, except for tcp, whose preset lives in parameters,
                // and for all.
                check(textures.isNotEmpty() || models.isNotEmpty() || files.isNotEmpty() || absent.isNotEmpty() || category == "tcp" || all) {
                    "Нет ресурсов для применения"
                }

                // The layer is written only after every validation above has passed.
                val manifest = CustomLayers.replace(stage, category, target, request.optString("id"), restore, CustomLayers.Payload(textures, models, files, absent, warnings), parameters, all)
                // Collision mounts and the launch check run only when the payload carries models.
                if (models.isNotEmpty()) {
                    CustomCollisionMounts.prepare(stage, originals)
                    CustomResourceStore(root).verifyModelsForLaunch(stage, temporary)
                }
                // The same manifest object is stamped, saved and returned.
                manifest.put("version", 3)
                CustomResourceStore.write(File(stage, ".custom-request.json"), manifest)
                manifest
            }
        } finally {
            // Deletion happens only when the temporary directory resolves inside cacheDir;
            // otherwise check throws and nothing is removed.
            check(temporary.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator))
            temporary.deleteRecursively()
        }
    }

    /**
     * Returns the lowercased target model file name taken from parameters "model".
     */
    private fun prepareTargetModel(target: String, all: Boolean, parameters: JSONObject): String {
        // An empty target passes only when all is set.
        require(target.isNotEmpty() || all) { "Выберите ID для замены" }
        val name = parameters.optString("model")
        // A name rejected by safeComponent aborts the request.
        require(CustomCatalogRepository.safeComponent(name)) { "Не найдено имя модели для выбранного ID" }
        return "${norm(name.removeSuffix(".mod"))}.mod"
    }

    /**
     * Builds the set of file names this category owns, then lets CustomLayers.adoptLegacy move
     * matching staged files into the category_target layer.
     */
    private fun adoptLegacy(stage: File, category: String, target: String, parameters: JSONObject, generated: CustomLayers.Payload?) {
        val owned = if (category in CustomCatalogRepository.categories) CustomCatalogRepository(context).localCatalog(category) else emptyList()
        val paths = owned.flatMap { it.item.installPaths }.map { norm(it.path.substringAfterLast('/')) }.toMutableSet()
        if (category == "buttons") ButtonTextureAliases.load(context).let { paths.addAll(it.keys); paths.addAll(it.values.flatten()) }
        if (category == "scopes") paths.add("sitem16.btx")
        if (category == "blood") paths.add("bloodsplat2.btx")
        // getString throws when parameters lack "model", so a skin or accessory target needs it.
        if ((category == "skins" || category == "accessories") && target.isNotEmpty()) paths.add("${norm(parameters.getString("model"))}.mod")
        if (category == "foliage") {
            generated?.textures?.keys?.let(paths::addAll)
            // Foliage owns the entries listed in the staged .foliage.json, reduced to lowercased
            // base names.
            File(stage, ".foliage.json").takeIf(File::isFile)?.let { paths.addAll(strings(JSONObject(it.readText()).optJSONArray("entries")).map { path -> norm(path.substringAfterLast('/')) }) }
        }
        val slots = if (category in setOf("sounds", "genrl")) soundSlots(category, parameters) else emptyList()
        CustomLayers.adoptLegacy(stage, category, target) { _, path ->
            val name = path.substringAfterLast('/').lowercase()
            // Sound files match by slot base name whatever their extension, e.g. sound_2.wav
            // matches slot sound_2.
            name in paths || category in setOf("sounds", "genrl") && name.substringBeforeLast('.') in slots
        }
    }

    /**
     * Lists lowercased .mod names found loose or inside .zip/.bpc archives of the selected
     * assembly; "selected" wins over "launcher_pack".
     */
    private fun assemblyNames(): Set<String> {
        val state = CustomResourceStore(root).state()
        val sourceID = state.optString("selected").ifBlank { state.optString("launcher_pack") }
        // A missing id or one rejected by safeComponent gives an empty set.
        if (sourceID.isBlank() || !CustomCatalogRepository.safeComponent(sourceID)) return emptySet()
        val source = CustomResourceStore.child(root, "sborks/$sourceID")
        if (!source.isDirectory) return emptySet()
        return buildSet {
            source.walkTopDown().filter(File::isFile).forEach { file ->
                if (file.extension.equals("mod", true)) add(norm(file.name))
                else if (file.extension.lowercase() in setOf("zip", "bpc")) runCatching {
                    ZipFile(file).use { zip -> zip.fileHeaders.forEach {
                        if (!it.isDirectory && it.fileName.endsWith(".mod", true)) add(norm(it.fileName.substringAfterLast('/')))
                    } }
                }
            }
        }
    }

    /**
     * Finds a file in the selected assembly: by relative path, then by base name, then inside .zip
     * archives. The first two passes return the assembly file itself; only archive hits are copied
     * into temporary.
     */
    private fun extractAssemblyEntry(name: String, temporary: File): File? {
        val state = CustomResourceStore(root).state()
        val sourceID = state.optString("selected").ifBlank { state.optString("launcher_pack") }
        if (sourceID.isBlank() || !CustomCatalogRepository.safeComponent(sourceID)) return null
        val source = CustomResourceStore.child(root, "sborks/$sourceID")
        if (!source.isDirectory) return null
        // Texture keys decode to an entry path; other names are searched as given.
        val decoded = CustomTextureKey.decode(name)
        val entryPath = decoded?.entry ?: name
        val base = entryPath.substringAfterLast('/')
        source.walkTopDown().filter(File::isFile).firstOrNull {
            it.relativeTo(source).invariantSeparatorsPath.equals(entryPath, true)
        }?.let { return it }
        source.walkTopDown().filter(File::isFile).firstOrNull {
            it.name.equals(base, true)
        }?.let { return it }
        // Archives are tried in name order and the first hit wins; only names ending in exactly
        // .zip are opened.
        source.walkTopDown().filter(File::isFile).filter { it.name.endsWith(".zip") }.sortedBy(File::getName).forEach { archive ->
            ZipFile(archive).use { zip ->
                val header = zip.fileHeaders.firstOrNull {
                    !it.isDirectory && it.fileName.replace('\\', '/').equals(entryPath, true)
                } ?: zip.fileHeaders.firstOrNull {
                    !it.isDirectory && it.fileName.substringAfterLast('/').equals(base, true)
                } ?: return@forEach
                // Entries must hold between 1 byte and 128 MiB.
                check(header.uncompressedSize in 1..(128L * 1024L * 1024L))
                // The output name runs through CustomModelMaterials.alias instead of using the raw
                // entry path.
                val target = File(temporary, "assembly-${CustomModelMaterials.alias("assembly", name)}")
                zip.getInputStream(header).use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                return target
            }
        }
        return null
    }

    /**
     * Searches the selected assembly's .cls files, and every other file opened as a zip, for a
     * collision record named after the customcol_ name.
     */
    private fun extractAssemblyCollision(name: String, temporary: File): File? {
        // e.g. customcol_vest.cls looks for a record named "vest".
        val targetName = name.removePrefix("customcol_").removeSuffix(".cls")
        val state = CustomResourceStore(root).state()
        val sourceID = state.optString("selected").ifBlank { state.optString("launcher_pack") }
        if (sourceID.isBlank() || !CustomCatalogRepository.safeComponent(sourceID)) return null
        val source = CustomResourceStore.child(root, "sborks/$sourceID")
        source.walkTopDown().filter(File::isFile).forEach { file ->
            val candidates = when {
                file.extension.equals("cls", true) -> listOf(file.readBytes())
                else -> ZipFile(file).use { zip -> if (!zip.isValidZipFile) emptyList() else zip.fileHeaders.filter { it.fileName.endsWith(".cls", true) }.map { header -> zip.getInputStream(header).use { it.readBytes() } } }
            }
            candidates.forEach { bytes ->
                val header = CustomCollisions.index(bytes).firstOrNull { it.name == targetName } ?: return@forEach
                val payload = header.read(bytes)
                CustomCollisions.records(payload.bytes)
                // Returns at the first match, written to assembly-<name> in temporary.
                return File(temporary, "assembly-$name").also { it.writeBytes(payload.bytes) }
            }
        }
        return null
    }

    /**
     * For each selected genrl slot, exactly one entry under a bank_006 folder must match its base
     * name, or the call fails.
     */
    private fun extractGunBundle(archive: File, temporary: File, files: MutableMap<String, File>, parameters: JSONObject) = ZipFile(archive).use {
        soundSlots("genrl", parameters).forEach { slot ->
            val matches = it.fileHeaders.filter { header ->
                !header.isDirectory && header.fileName.replace('\\', '/').lowercase().let { path ->
                    (path.startsWith("bank_006/") || path.contains("/bank_006/")) && path.substringAfterLast('/').substringBeforeLast('.') == slot
                }
            }
            check(matches.size == 1) { "Нет однозначного звука $slot в GENERIC.bpc" }
            val header = matches.single()
            // Each sound must be between 1 byte and 8 MiB.
            check(header.uncompressedSize in 1..(8L * 1024L * 1024L))
            // The output keeps the entry's base name and case, and that name becomes the stage
            // file name.
            val output = File(temporary, header.fileName.substringAfterLast('/'))
            it.getInputStream(header).use { input -> output.outputStream().use { stream -> input.copyTo(stream) } }
            files["NEIZZIR/GENRL/Bank_006/${output.name}"] = output
        }
    }

    /**
     * Outcome of a companion folder install; both variants carry text meant to be shown to the
     * user.
     */
    sealed class Result {
        data class Success(val message: String) : Result()
        data class Error(val message: String) : Result()
    }

    companion object {
        // The Custom tab's installs of a downloaded folder; each takes the files its category uses.
        fun installFont(context: Context, folder: File) = installFolder(context, "fonts", folder,
            "Шрифт не найден", "✓ Шрифт установлен") { listOf(File(it, "arial.ttf")) }

        fun installScope(context: Context, folder: File) = installFolder(context, "scopes", folder,
            "siteM16.btx не найден", "✓ Прицел установлен") { listOf(File(it, "siteM16.btx")) }

        fun installBlood(context: Context, folder: File) = installFolder(context, "blood", folder,
            "Файлы не найдены", "✓ Кровь установлена") { listOf(File(it, "particle.cfg"), File(it, "bloodsplat2.btx")) }

        fun installButtons(context: Context, folder: File) = installFolder(context, "buttons", folder,
            "Нет .btx файлов", "✓ Кнопки установлены") { btxFiles(it) }

        /**
         * An empty category makes installFolder add the textures directly instead of as a catalog
         * item.
         */
        fun installMapSet(context: Context, folder: File) = installFolder(context, "", folder,
            "Нет .btx для добавления", "✓ Карта установлена") { btxFiles(it) }

        fun installAnimation(context: Context, folder: File) = installFolder(context, "anim", folder,
            "ped.ani не найден", "✓ Анимация установлена") { listOf(File(it, "ped.ani")) }

        /**
         * A missing folder makes listFiles return null, which becomes an empty list and therefore
         * the missing error.
         */
        private fun btxFiles(folder: File) =
            folder.listFiles { _, name -> name.endsWith(".btx", ignoreCase = true) }?.sortedBy { it.name }.orEmpty()

        // Every listed file must exist. A map set has no catalog category: its textures go
        // straight into the active archive.
        private fun installFolder(
            context: Context, category: String, folder: File, missing: String, done: String,
            files: (File) -> List<File>,
        ): Result = try {
            val chosen = files(folder)
            when {
                // One absent file fails the whole install with the missing message.
                chosen.isEmpty() || !chosen.all(File::isFile) -> Result.Error(missing)
                category.isEmpty() -> { CustomResources.installTextures(context, chosen); Result.Success(done) }
                else -> { CustomResources.installCatalogItem(context, category, folder.name, chosen); Result.Success(done) }
            }
        } catch (e: Exception) {
            // Any exception becomes an Error, its message or else the exception class name.
            Result.Error(e.message ?: e.javaClass.simpleName)
        }

        /**
         * Sounds offers sound_1..sound_3 and genrl sound_021 and sound_022; a blank slot selects
         * all of them, and a slot from outside the list throws, e.g. genrl with sound_1.
         */
        fun soundSlots(category: String, parameters: JSONObject): List<String> {
            val available = if (category == "sounds") listOf("sound_1", "sound_2", "sound_3") else listOf("sound_021", "sound_022")
            val slot = parameters.optString("slot")
            require(slot.isBlank() || slot in available) { "Неверный звуковой слот" }
            return if (slot.isBlank()) available else listOf(slot)
        }
    }
}
