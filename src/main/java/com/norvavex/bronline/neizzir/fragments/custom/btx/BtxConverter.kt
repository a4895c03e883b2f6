/*
 * Converts user-picked BTX files to PNG and PNG files to BTX on the device, and stores archive
 * exports, writing into either a user-chosen document tree or the app's external files/BTX folder.
 * The file picker, folder picker and output-folder picker results arrive through the public
 * on...Chosen methods, which turn each accepted item into an InputRef and hand the batch to
 * convertInputs. That coroutine reads every input, converts each one through BtxPngConverter, and
 * writes it through writeOutput, while a progress dialog tracks the count. The chosen output tree
 * URI is kept in shared preferences and re-checked by getOutputTreeRoot before each use, so a
 * vanished or read-only folder falls back to files/BTX.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Native on-device BTX <-> PNG converter.
 */
class BtxConverter(private val fragment: Fragment) {

    /**
     * Resolved on every access through requireContext, so each use throws if the fragment is no
     * longer attached.
     */
    private val ctx: Context get() = fragment.requireContext()
    private val prefs by lazy { ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * Runs at construction and forces prefs, so the converter must be created while the fragment
     * already has a context.
     */
    private var outputTreeUri: Uri? = prefs.getString(KEY_OUTPUT_TREE_URI, null)?.let(Uri::parse)

    private var progressDialog: LauncherDialogHelper.ProgressHandle? = null

    /**
     * Returns the part of the hint after "Папка сохранения: ", for example "files/BTX" or the
     * chosen folder's name.
     */
    fun getOutputTargetSummary(): String = getOutputTargetHint().substringAfter(": ", "files/BTX")

    fun getOutputTargetHint(): String = getOutputTreeRoot()?.let {
        "Папка сохранения: ${it.name ?: "выбранная папка"}"
    } ?: "Папка сохранения: files/BTX"

    fun clearOutputFolderOverride() {
        outputTreeUri = null
        // Removing the key makes the next construction start without an override too, not just
        // this instance.
        prefs.edit().remove(KEY_OUTPUT_TREE_URI).apply()
        NeizzirToast.show(ctx, "Папка сохранения сброшена: files/BTX", Toast.LENGTH_SHORT)
    }

    fun onOutputFolderChosen(uri: Uri?) {
        uri ?: return
        // Permission is taken before validation, so a folder that then fails the checks below
        // still keeps its grant.
        takePersistableTreePermission(uri)
        val root = DocumentFile.fromTreeUri(ctx, uri)
        if (root == null || !root.exists() || !root.canWrite()) {
            NeizzirToast.show(ctx, "Не удалось выбрать папку сохранения", Toast.LENGTH_SHORT)
            return
        }
        // The URI is stored only after the tree proved writable, so later writes can rely on it
        // until getOutputTreeRoot finds otherwise.
        outputTreeUri = uri
        prefs.edit().putString(KEY_OUTPUT_TREE_URI, uri.toString()).apply()
        NeizzirToast.show(ctx, "Папка сохранения выбрана: ${root.name ?: ""}", Toast.LENGTH_SHORT)
    }

    fun onFilesChosen(data: Intent?) {
        val uris = collectUris(data)
        if (uris.isEmpty()) {
            NeizzirToast.show(ctx, "", Toast.LENGTH_SHORT)
            return
        }
        // Items without a display name or with an extension other than .png, .pngg or .btx are
        // dropped silently; the rest keep their display name, which later decides the output name.
        val refs = uris.mapNotNull { uri ->
            val name = getDisplayName(uri) ?: return@mapNotNull null
            if (!isConvertibleName(name)) return@mapNotNull null
            InputRef.UriInput(uri, name)
        }
        if (refs.isEmpty()) {
            NeizzirToast.show(ctx, "", Toast.LENGTH_SHORT)
            return
        }
        convertInputs(title = "", inputs = refs)
    }

    fun onInputFolderChosen(uri: Uri?) {
        uri ?: return
        takePersistableTreePermission(uri)
        val root = DocumentFile.fromTreeUri(ctx, uri)
        // Reading is enough here because outputs go to the output target, not back into this
        // folder.
        if (root == null || !root.exists() || !root.isDirectory || !root.canRead()) {
            NeizzirToast.show(ctx, "Не удалось открыть папку", Toast.LENGTH_SHORT)
            return
        }
        val files = collectConvertibleFiles(root)
        if (files.isEmpty()) {
            NeizzirToast.show(ctx, "", Toast.LENGTH_SHORT)
            return
        }
        // Each displayName is the path below the chosen folder, such as "sub/a.png", so the output
        // lands at "sub/a.btx" under the output target.
        val refs = files.map { (doc, path) -> InputRef.DocumentInput(doc, path) }
        convertInputs(title = "Локальная конвертация папки", inputs = refs)
    }

    /**
     * Creates exports/<archiveName> in the active target and throws IllegalStateException when it
     * cannot be created or written, so callers get a ready directory or an exception.
     */
    fun prepareArchiveExportTarget(archiveName: String): ArchiveExportTarget {
        val treeRoot = getOutputTreeRoot()
        if (treeRoot != null) {
            ensureWritableTreePath(treeRoot, "exports/$archiveName")
            return ArchiveExportTarget.ScopedStorage(treeRoot)
        }

        val outDir = ensureDefaultOutputDir()
        // resolveInside keeps an archiveName like "../x" from leaving files/BTX.
        val target = resolveInside(outDir, "exports${File.separator}$archiveName")
        if (!target.exists() && !target.mkdirs()) {
            throw IllegalStateException("Не удалось создать папку экспорта: ${target.absolutePath}")
        }
        if (!target.isDirectory || !target.canWrite()) {
            throw IllegalStateException("Нет доступа к папке экспорта: ${target.absolutePath}")
        }
        return ArchiveExportTarget.FileSystem(target)
    }

    fun writeArchiveExport(
        archiveName: String,
        relativePath: String,
        bytes: ByteArray,
        mimeType: String
    ) {
        // Leading slashes are removed and backslashes become forward slashes, so both targets
        // receive one path form.
        val normalizedRelativePath = relativePath
            .trimStart('/')
            .replace('\\', '/')
        // Called on every write, so the export folder is re-checked and re-created each time a
        // file is added.
        val archiveTarget = prepareArchiveExportTarget(archiveName)
        when (archiveTarget) {
            is ArchiveExportTarget.FileSystem -> {
                // The path is checked again against the archive directory, so an entry such as
                // "../../a" is refused instead of written outside it.
                val outFile = resolveInside(archiveTarget.directory, normalizedRelativePath.replace('/', File.separatorChar))
                outFile.parentFile?.let { parent ->
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw IllegalStateException("Не удалось создать папку: ${parent.absolutePath}")
                    }
                }
                FileOutputStream(outFile).use { it.write(bytes) }
            }
            is ArchiveExportTarget.ScopedStorage -> {
                // The tree path is rebuilt from the tree root and includes exports/<archiveName>;
                // missing folders are created by writeRelativeToTree.
                writeRelativeToTree(
                    root = archiveTarget.root,
                    relativePath = "exports/$archiveName/$normalizedRelativePath",
                    bytes = bytes,
                    explicitMime = mimeType
                )
            }
        }
    }

    fun getArchiveExportHint(archiveName: String): String {
        val root = getOutputTreeRoot()
        val targetPath = "exports/$archiveName"
        return if (root != null) {
            "${root.name ?: "выбранная папка"}/$targetPath"
        } else {
            "files/BTX/$targetPath"
        }
    }

    /**
     * Runs on the view lifecycle scope, so it requires a live view and stops when that view is
     * destroyed; the dialog is shown before launch so it is visible immediately.
     */
    private fun convertInputs(title: String, inputs: List<InputRef>) {
        showProgressDialog(title = title, totalFiles = inputs.size)
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            var success = 0
            val errors = mutableListOf<String>()
            var processed = 0
            // Holds every input's bytes at once; the same InputRef instances from inputs are the
            // lookup keys in the second pass.
            val inputBytes = HashMap<InputRef, ByteArray>(inputs.size)
            val templatesByBase = HashMap<String, ByteArray>()

            // Read every input first so templates are known before any PNG is converted.
            inputs.forEach { input ->
                val loadResult = withContext(Dispatchers.IO) {
                    // A read failure is ignored here; convertSingle reads again and its error is
                    // the one recorded.
                    runCatching { readInputBytes(input) }
                }
                if (loadResult.isSuccess) {
                    val bytes = loadResult.getOrThrow()
                    inputBytes[input] = bytes
                    if (input.displayName.lowercase().endsWith(".btx")) {
                        // Keyed by lowercase path without extension, so "Sub/Icon.BTX" is stored
                        // as "sub/icon"; a later BTX with the same key replaces an earlier one.
                        templatesByBase[baseNameKey(input.displayName)] = bytes
                    }
                }
            }

            inputs.forEach { input ->
                val result = withContext(Dispatchers.IO) {
                    // One failing file does not stop the batch: its exception becomes a Result and
                    // the loop moves on.
                    runCatching { convertSingle(input, inputBytes, templatesByBase) }
                }
                processed += 1
                result.fold(
                    onSuccess = { success += 1 },
                    onFailure = { err ->
                        errors += "${input.displayName}: ${err.message ?: "неизвестная ошибка"}"
                    }
                )
                // Progress is advanced after each file whether it succeeded or failed, so done
                // reaches total at the end.
                updateProgress(done = processed, total = inputs.size, currentFile = input.displayName)
            }

            val outputHint = getOutputTargetHint().removePrefix("Папка сохранения: ")
            val summary = if (errors.isEmpty()) {
                "Готово: $success${""}${inputs.size}. Сохранено в $outputHint"
            } else {
                "Готово: $success${""}${inputs.size}. Ошибок: ${errors.size}. Сохранено в $outputHint"
            }
            NeizzirToast.show(ctx, summary, Toast.LENGTH_LONG)
        }.invokeOnCompletion {
            // Runs when the conversion ends, also when the view's scope cancels it, so the dialog
            // never outlives it.
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    private fun convertSingle(
        input: InputRef,
        inputBytes: Map<InputRef, ByteArray>,
        templatesByBase: Map<String, ByteArray>
    ) {
        // Falls back to a fresh read when the first pass could not load this input.
        val bytes = inputBytes[input] ?: readInputBytes(input)
        val name = input.displayName
        val converted = convertByName(name = name, bytes = bytes, templatesByBase = templatesByBase)
        writeOutput(converted.outputName, converted.outputBytes)
    }

    private fun readInputBytes(input: InputRef): ByteArray {
        val uri = when (input) {
            is InputRef.UriInput -> input.uri
            is InputRef.DocumentInput -> input.doc.uri
        }
        return ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Не удалось прочитать ${input.displayName}")
    }

    private fun convertByName(name: String, bytes: ByteArray, templatesByBase: Map<String, ByteArray>): ConvertedData {
        val lower = name.lowercase()
        // Only the last extension is dropped, keeping any folder prefix, so "sub/a.tar.btx"
        // becomes "sub/a.tar.png".
        val base = name.substringBeforeLast('.', name)
        return when {
            lower.endsWith(".btx") -> {
                val png = BtxPngConverter.btxToPng(bytes)
                ConvertedData("$base.png", png)
            }
            lower.endsWith(".png") || lower.endsWith(".pngg") -> {
                // A PNG first looks for a BTX of the same base name in the batch, for example
                // "icon.png" uses "icon.btx"; otherwise any loaded BTX is used, and only with none
                // does the converter run without a template.
                val preferredTemplate = templatesByBase[baseNameKey(name)]
                val fallbackTemplate = templatesByBase.values.firstOrNull()
                val template = preferredTemplate ?: fallbackTemplate
                val btx = if (template != null) {
                    BtxPngConverter.pngToBtx(bytes, template)
                } else {
                    BtxPngConverter.pngToBtx(bytes)
                }
                ConvertedData("$base.btx", btx)
            }
            else -> throw IllegalArgumentException("Неподдерживаемый формат: $name")
        }
    }

    private fun baseNameKey(name: String): String = name.substringBeforeLast('.', name).lowercase()

    private fun resolveInside(baseDir: File, relativePath: String): File {
        // Both sides are canonicalized so ".." segments and symlinks are resolved before the
        // prefix test.
        val base = baseDir.canonicalFile
        val target = File(base, relativePath).canonicalFile
        // Appending the separator stops a sibling such as "/data/BTX2" from passing as inside
        // "/data/BTX".
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Недопустимый путь: $relativePath")
        }
        return target
    }

    private fun writeOutput(fileName: String, bytes: ByteArray) {
        val treeRoot = getOutputTreeRoot()
        if (treeRoot != null) {
            // With a tree output the relative name may contain folders, which writeRelativeToTree
            // creates step by step.
            writeRelativeToTree(treeRoot, fileName, bytes)
            return
        }
        val outDir = ensureDefaultOutputDir()
        val outFile = resolveInside(outDir, fileName)
        outFile.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("Не удалось создать папку: ${parent.absolutePath}")
            }
        }
        FileOutputStream(outFile).use { it.write(bytes) }
    }

    private fun writeRelativeToTree(root: DocumentFile, relativePath: String, bytes: ByteArray, explicitMime: String? = null) {
        // Blank segments are dropped, so "/a//b.png" becomes ["a", "b.png"]; the last segment is
        // the file, the others are folders.
        val parts = relativePath.trim().trimStart('/').replace('\\', '/').split('/').filter { it.isNotBlank() }
        if (parts.isEmpty()) throw IllegalArgumentException("Пустой путь сохранения")
        var current = root
        for (dirName in parts.dropLast(1)) {
            val existing = current.findFile(dirName)
            current = when {
                existing == null -> current.createDirectory(dirName)
                else -> existing
            } ?: throw IllegalStateException("Не удалось создать папку $dirName")
        }
        val fileName = parts.last()
        // Deleting any existing document first keeps the new file under this exact name instead of
        // adding a second one beside it.
        current.findFile(fileName)?.delete()
        // Without an explicit type, only a .png name gets image/png; every other name, .btx
        // included, is written as application/octet-stream.
        val mime = explicitMime ?: if (fileName.substringAfterLast('.', "").lowercase() == "png") {
            "image/png"
        } else {
            "application/octet-stream"
        }
        val outDoc = current.createFile(mime, fileName)
            ?: throw IllegalStateException("Не удалось создать файл $fileName")
        // Mode "wt" truncates, so no bytes from earlier content remain after the write.
        ctx.contentResolver.openOutputStream(outDoc.uri, "wt")?.use { stream ->
            stream.write(bytes)
        } ?: throw IllegalStateException("Не удалось записать файл $fileName")
    }

    private fun collectUris(data: Intent?): List<Uri> {
        val out = mutableListOf<Uri>()
        // When the picker returned several items, clipData wins and the return inside the let
        // skips data entirely.
        data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) out += clip.getItemAt(i).uri
            return out
        }
        data?.data?.let(out::add)
        return out
    }

    /** Each file with its path under [root], which its output keeps, so same-named files in two folders don't overwrite each other. */
    private fun collectConvertibleFiles(root: DocumentFile): List<Pair<DocumentFile, String>> {
        val out = mutableListOf<Pair<DocumentFile, String>>()
        val stack = ArrayDeque<Pair<DocumentFile, String>>()
        // Despite the name, removeFirst makes this a queue, so folders are walked breadth-first;
        // the root starts with an empty prefix.
        stack.add(root to "")
        while (stack.isNotEmpty()) {
            val (cur, prefix) = stack.removeFirst()
            cur.listFiles().forEach { child ->
                if (child.isDirectory) stack.add(child to "$prefix${child.name}/")
                else if (child.isFile && child.name?.let { isConvertibleName(it) } == true) out += child to prefix + child.name
            }
        }
        // Sorting by path gives a stable processing order independent of the provider's listing
        // order.
        return out.sortedBy { it.second }
    }

    private fun isConvertibleName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".png") || lower.endsWith(".pngg") || lower.endsWith(".btx")
    }

    private fun getDisplayName(uri: Uri): String? {
        // Returns null when the provider gives no cursor or no row, which makes onFilesChosen skip
        // that item.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) }
        return null
    }

    private fun takePersistableTreePermission(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Failures are ignored, for example when the URI offers no persistable grant; access then
        // lasts only as long as the current grant.
        runCatching { ctx.contentResolver.takePersistableUriPermission(uri, flags) }
    }

    private fun getOutputTreeRoot(): DocumentFile? {
        val uri = outputTreeUri ?: return null
        val root = DocumentFile.fromTreeUri(ctx, uri)
        // An unusable stored tree is forgotten both in memory and in preferences, so hints and
        // writes switch to files/BTX.
        if (root == null || !root.exists() || !root.canWrite()) {
            outputTreeUri = null
            prefs.edit().remove(KEY_OUTPUT_TREE_URI).apply()
            return null
        }
        return root
    }

    private fun ensureWritableTreePath(root: DocumentFile, relativePath: String): DocumentFile {
        val parts = relativePath
            .trim()
            .trimStart('/')
            .replace('\\', '/')
            .split('/')
            .filter { it.isNotBlank() }
        var current = root
        for (part in parts) {
            val existing = current.findFile(part)
            // An existing entry is reused; otherwise a folder is created, and a null result from
            // either path throws.
            current = existing ?: current.createDirectory(part)
                ?: throw IllegalStateException("Не удалось создать папку $part")
            if (!current.canWrite()) {
                throw IllegalStateException("Нет доступа к папке ${current.name ?: part}")
            }
        }
        return current
    }

    private fun ensureDefaultOutputDir(): File {
        // getExternalFilesDir returns null when shared storage is unavailable, which turns into an
        // exception for the caller.
        val outDir = ctx.getExternalFilesDir("BTX") ?: throw IllegalStateException("Нет доступа к files/BTX")
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw IllegalStateException("Не удалось создать папку сохранения: ${outDir.absolutePath}")
        }
        if (!outDir.isDirectory || !outDir.canWrite()) {
            throw IllegalStateException("Нет доступа к папке сохранения: ${outDir.absolutePath}")
        }
        return outDir
    }

    private fun showProgressDialog(title: String, totalFiles: Int) {
        // Any earlier dialog is closed first, so only one progress dialog stays open.
        progressDialog?.dismiss()
        val progress = LauncherDialogHelper.createDeterminateProgressDialog(
            context = ctx,
            title = title,
            maxProgress = totalFiles
        )
        progress.show()
        progressDialog = progress
    }

    private fun updateProgress(done: Int, total: Int, currentFile: String) {
        progressDialog?.setProgress(done = done, total = total, currentFile = currentFile)
    }

    /**
     * Output name with its new extension plus the converted bytes, as produced by convertByName.
     */
    private data class ConvertedData(val outputName: String, val outputBytes: ByteArray)

    sealed class ArchiveExportTarget {
        data class FileSystem(val directory: File) : ArchiveExportTarget()
        data class ScopedStorage(val root: DocumentFile) : ArchiveExportTarget()
    }

    /**
     * displayName is the picker's display name for UriInput and the relative path below the chosen
     * folder for DocumentInput; conversion and output naming both use it.
     */
    sealed class InputRef {
        abstract val displayName: String
        data class UriInput(val uri: Uri, override val displayName: String) : InputRef()
        data class DocumentInput(val doc: DocumentFile, override val displayName: String) : InputRef()
    }

    companion object {
        private const val PREFS_NAME = "btx_converter_prefs"
        private const val KEY_OUTPUT_TREE_URI = "output_tree_uri"
    }
}
