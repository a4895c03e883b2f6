/*
 * Swaps a fragment's content list for an inflated panel that finds texture archives, lists the
 * texture entries inside one archive, builds previews for them, exports them, and adds or replaces
 * entries through system document pickers. Control starts in show(), which hides the host list.
 * ensureToolView() then inflates the panel once. showBtxArchiveList() scans for archives off the
 * main thread, and tapping an archive leads to openBtxArchive(), which loads its entries and
 * starts preview jobs. The full entry list in allBpcEntries holds selection and preview state.
 * Each change replaces that list and reruns applyBtxEntryFilter(), which refills the adapter and
 * redraws the action chips. The constructor must run while the fragment has a context and can
 * still register activity result launchers.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.adapters.BpcArchiveAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.BpcTextureEntryAdapter
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcExportFormat
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcPreviewRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry
import com.norvavex.bronline.neizzir.fragments.custom.btx.BtxConverter
import com.norvavex.bronline.neizzir.fragments.custom.btx.PreviewState
import com.norvavex.bronline.neizzir.fragments.custom.util.DialogUtils
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.google.android.material.card.MaterialCardView
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the panel's views, adapters, background jobs and picker launchers for one fragment. Its
 * coroutines run in the fragment's view lifecycle scope, so they stop when the fragment's view is
 * destroyed.
 */
internal class BtxArchiveToolController(
    internal val fragment: Fragment
) {
    /**
     * Calls requireContext() on each access, so using it while the fragment is detached throws
     * instead of returning null.
     */
    internal val ctx: Context
        get() = fragment.requireContext()

    /**
     * Null when the fragment has no view or its root is not a ViewGroup; ensureToolView() then
     * does nothing.
     */
    private val rootView: ViewGroup?
        get() = fragment.view as? ViewGroup

    /**
     * Loaded on first use, which is the first accent chip that gets built.
     */
    private val boldFont: Typeface? by lazy {
        ResourcesCompat.getFont(ctx, R.font.montserrat_extra_bold)
    }

    /**
     * Internal so that helper code in this package can run exports and read the output target.
     */
    internal var btxConverter: BtxConverter? = null
    private var bpcArchiveRepository: BpcArchiveRepository? = null
    private var bpcPreviewRepository: BpcPreviewRepository? = null
    private var bpcArchiveAdapter: BpcArchiveAdapter? = null
    private var bpcTextureAdapter: BpcTextureEntryAdapter? = null
    private var hostRecyclerView: RecyclerView? = null
    private var toolView: View? = null
    private var btxToolTitleView: TextView? = null
    /**
     * Internal so that export and import helpers can write status text into the header.
     */
    internal var btxToolMetaView: TextView? = null
    private var btxToolBackButton: ImageView? = null
    private var btxToolSearchContainer: View? = null
    private var btxToolSearchInput: EditText? = null
    private var btxToolHomeActions: LinearLayout? = null
    private var btxToolArchiveActions: LinearLayout? = null
    private var btxToolRecyclerView: RecyclerView? = null
    /**
     * Internal so that helpers can show or hide the empty-state message.
     */
    internal var btxToolEmptyView: TextView? = null
    /**
     * Null means the panel is in archive-list mode. A value means one archive's entries are shown.
     * Coroutines compare its absolute path with the archive they started for and drop results that
     * no longer match.
     */
    private var currentBpcArchive: BpcArchiveItem? = null
    /**
     * Unfiltered entries of the open archive; the adapter only ever receives a filtered copy.
     * Entries are immutable, so selection and preview changes replace items with copies.
     */
    private var allBpcEntries: List<BpcTextureEntry> = emptyList()
    /**
     * Holds one job at a time, either the archive scan or an entry listing. Each new listing or
     * scan cancels the previous one, so a stale result cannot overwrite a newer screen.
     */
    private var btxArchiveScanJob: Job? = null
    /**
     * In-flight preview jobs, keyed "<archive absolute path>|<lowercased entry path>", so they can
     * be cancelled when the screen changes.
     */
    private val btxPreviewJobs = mutableMapOf<String, Job>()
    /**
     * Keys of previews already requested; adding a key that is already present is how duplicate
     * requests are refused.
     */
    private val btxPreviewLoading = mutableSetOf<String>()
    /**
     * Set just before the import picker opens and read once by its result callback. It tells the
     * callback whether the picked file replaces an entry or is added.
     */
    private var pendingArchiveImport: PendingArchiveImport? = null

    private lateinit var btxChooser: ActivityResultLauncher<Intent>
    private lateinit var btxFolderChooser: ActivityResultLauncher<Intent>
    private lateinit var btxOutputFolderChooser: ActivityResultLauncher<Intent>
    private lateinit var bpcImportChooser: ActivityResultLauncher<Intent>

    /**
     * initDependencies() needs ctx, and registerLaunchers() must run while the fragment still
     * accepts new launchers. That is why both happen in the constructor.
     */
    init {
        initDependencies()
        registerLaunchers()
    }

    /**
     * Tied to the view lifecycle rather than the fragment, so jobs end when the view is destroyed.
     * Reading it while the fragment has no view throws.
     */
    private val lifecycleScope: LifecycleCoroutineScope
        get() = fragment.viewLifecycleOwner.lifecycleScope

    /**
     * Detaches the host list's adapter and hides it, because the tool panel takes the same screen
     * area.
     */
    fun show(contentRecyclerView: RecyclerView) {
        hostRecyclerView = contentRecyclerView
        contentRecyclerView.adapter = null
        contentRecyclerView.visibility = View.GONE
        ensureToolView()
        showBtxArchiveList()
    }

    /**
     * Stops background work and empties the preview bookkeeping. Entries still in Loading state
     * can then be requested again when the adapter next asks for them.
     */
    fun onPause() {
        btxArchiveScanJob?.cancel()
        btxPreviewJobs.values.forEach { it.cancel() }
        btxPreviewJobs.clear()
        btxPreviewLoading.clear()
    }

    /**
     * Removes the panel and drops every view reference, but keeps the adapters and repositories so
     * a later show() reuses them. The host list becomes visible again.
     */
    fun clear() {
        onPause()
        hostRecyclerView?.visibility = View.VISIBLE
        toolView?.let { rootView?.removeView(it) }
        toolView = null
        currentBpcArchive = null
        allBpcEntries = emptyList()
        btxToolTitleView = null
        btxToolMetaView = null
        btxToolBackButton = null
        btxToolSearchContainer = null
        btxToolSearchInput = null
        btxToolHomeActions = null
        btxToolArchiveActions = null
        btxToolRecyclerView = null
        btxToolEmptyView = null
    }

    /**
     * Creates the converter and both repositories once; the rest of the class reaches them through
     * nullable fields and returns early when one is missing.
     */
    private fun initDependencies() {
        btxConverter = BtxConverter(fragment)
        bpcArchiveRepository = BpcArchiveRepository(ctx)
        bpcPreviewRepository = BpcPreviewRepository(ctx)
    }

    /**
     * Four launchers each ignore any result other than RESULT_OK, so a cancelled picker changes
     * nothing.
     */
    private fun registerLaunchers() {
        btxChooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                btxConverter?.onFilesChosen(result.data)
            }
        }
        btxFolderChooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                btxConverter?.onInputFolderChosen(result.data?.data)
            }
        }
        btxOutputFolderChooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                btxConverter?.onOutputFolderChosen(result.data?.data)
                // Redraws the current screen so the header's export text shows the newly chosen
                // folder.
                refreshVisibleState()
            }
        }
        bpcImportChooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Passes only the picked document's Uri; the pending import set before launch says
                // what to do with it.
                handleBpcImportResult(result.data?.data)
            }
        }
    }

    /**
     * Safe to call repeatedly: after the first inflation it only makes the existing panel visible
     * again.
     */
    private fun ensureToolView() {
        if (toolView != null) {
            toolView?.visibility = View.VISIBLE
            return
        }

        val root = rootView ?: return
        val view = fragment.layoutInflater.inflate(R.layout.neizzir20_view_btx_archive_tool, root, false)
        // A height of 0 with top and bottom constraints makes the panel fill the space between the
        // divider and the bottom navigation. Both ids must exist in the root ConstraintLayout.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            0
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToBottom = R.id.neizzir20_divider
            bottomToTop = R.id.neizzir20_bottom_nav
        }

        view.layoutParams = params

        btxToolTitleView = view.findViewById(R.id.neizzir20_btx_title)
        btxToolMetaView = view.findViewById(R.id.neizzir20_btx_meta)
        btxToolBackButton = view.findViewById(R.id.neizzir20_btx_back)
        btxToolSearchContainer = view.findViewById(R.id.neizzir20_btx_search_container)
        btxToolSearchInput = view.findViewById(R.id.neizzir20_btx_search_input)
        btxToolHomeActions = view.findViewById(R.id.neizzir20_btx_home_actions)
        btxToolArchiveActions = view.findViewById(R.id.neizzir20_btx_archive_actions)
        btxToolRecyclerView = view.findViewById<RecyclerView>(R.id.neizzir20_btx_recycler).apply {
            layoutManager = LinearLayoutManager(ctx)
        }
        btxToolEmptyView = view.findViewById(R.id.neizzir20_btx_empty)

        btxToolBackButton?.setOnClickListener {
            showBtxArchiveList()
        }

        // Every edit to the search box refilters the loaded entries and redraws the action chips.
        btxToolSearchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyBtxEntryFilter(s?.toString().orEmpty())
            }
        })

        toolView = view
        // Added last, after all listeners and references are in place.
        root.addView(view)
    }

    /**
     * Resets to archive-list mode. It clears the open archive and its entries, cancels the current
     * listing and all previews, and starts a fresh scan.
     */
    private fun showBtxArchiveList() {
        ensureToolView()
        currentBpcArchive = null
        allBpcEntries = emptyList()
        btxArchiveScanJob?.cancel()
        cancelPreviewRequests()

        btxToolBackButton?.visibility = View.GONE
        (btxToolHomeActions?.parent as? View)?.visibility = View.VISIBLE
        (btxToolArchiveActions?.parent as? View)?.visibility = View.GONE
        btxToolSearchContainer?.visibility = View.GONE
        // Clearing the text fires the search watcher, which runs the entry filter. The empty-view
        // text below is set afterwards so that it replaces the filter's message.
        btxToolSearchInput?.setText("")

        btxToolTitleView?.text = "BTX / BPC"
        btxToolMetaView?.text = "textures archives • export: ${btxConverter?.getOutputTargetSummary() ?: "files/BTX"}"
        btxToolEmptyView?.text = "Scanning .bpc archives..."
        btxToolEmptyView?.visibility = View.VISIBLE

        renderBtxHomeActions()

        // The archive adapter is created on first use and kept; a tapped archive opens its entry
        // view.
        val adapter = bpcArchiveAdapter ?: BpcArchiveAdapter(ctx) { archive ->
            openBtxArchive(archive)
        }.also {
            bpcArchiveAdapter = it
        }
        btxToolRecyclerView?.adapter = adapter
        // Empties the list while the scan runs so archives from an earlier scan are not shown.
        adapter.replaceData(emptyList())

        val repo = bpcArchiveRepository ?: return
        // The scan runs on Dispatchers.IO and the result is applied back on the main thread. If
        // the job is cancelled first, withContext throws and none of the views are touched.
        btxArchiveScanJob = lifecycleScope.launch {
            val archives = withContext(Dispatchers.IO) { repo.scanArchives() }
            allBpcEntries = emptyList()
            adapter.replaceData(archives)
            btxToolEmptyView?.text = "BPC/BTX archives not found in Adreno or files/BTX"
            btxToolEmptyView?.visibility = if (archives.isEmpty()) View.VISIBLE else View.GONE
            // The count appears only when archives were found; for example, three archives give
            // "textures archives • 3 found • export: …".
            btxToolMetaView?.text = if (archives.isEmpty()) {
                "textures archives • export: ${btxConverter?.getOutputTargetSummary() ?: "files/BTX"}"
            } else {
                "textures archives • ${archives.size} found • export: ${btxConverter?.getOutputTargetSummary() ?: "files/BTX"}"
            }
        }
    }

    /**
     * Switches to one archive's entry view and loads its entries in the background. It is also how
     * the current archive is reloaded after an add, a replace or a change of output folder.
     */
    internal fun openBtxArchive(archive: BpcArchiveItem) {
        ensureToolView()
        btxArchiveScanJob?.cancel()
        cancelPreviewRequests()

        // Reads size and modification time from disk again, because a replace or add may have
        // rewritten the file since the item was created.
        val currentArchive = archive.copy(
            sizeBytes = archive.file.length(),
            lastModified = archive.file.lastModified()
        )
        currentBpcArchive = currentArchive
        allBpcEntries = emptyList()

        btxToolBackButton?.visibility = View.VISIBLE
        (btxToolHomeActions?.parent as? View)?.visibility = View.GONE
        (btxToolArchiveActions?.parent as? View)?.visibility = View.VISIBLE
        btxToolSearchContainer?.visibility = View.VISIBLE
        // Clearing the search runs the filter once with no entries, which also draws the archive
        // chips. The text set below then replaces the filter's message.
        btxToolSearchInput?.setText("")

        btxToolTitleView?.text = currentArchive.file.name
        btxToolMetaView?.text = "Reading BTX entries from ${currentArchive.relativePath}"
        btxToolEmptyView?.text = "Reading BTX entries..."
        btxToolEmptyView?.visibility = View.VISIBLE

        renderBtxArchiveActions(currentArchive)

        // The entry adapter is created once and its callbacks route taps. Replace uses whichever
        // archive is open when the tap happens, and the adapter calls onNeedPreview for rows it
        // needs a preview for.
        val adapter = bpcTextureAdapter ?: BpcTextureEntryAdapter(
            context = ctx,
            onOpen = { previewBtxEntry(it) },
            onExport = { showBtxEntryExportDialog(it) },
            onReplace = { entry ->
                currentBpcArchive?.let { launchArchiveImportPicker(PendingArchiveImport.Replace(it, entry)) }
            },
            onToggleSelection = { toggleBtxEntrySelection(it) },
            onNeedPreview = { requestBtxEntryPreview(it) }
        ).also {
            bpcTextureAdapter = it
        }
        btxToolRecyclerView?.adapter = adapter
        adapter.replaceData(emptyList())

        val repo = bpcArchiveRepository ?: return
        btxArchiveScanJob = lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) { repo.listTextureEntries(currentArchive) }
            // Drop the result if another archive was opened meanwhile
            if (currentBpcArchive?.file?.absolutePath != currentArchive.file.absolutePath) return@launch

            // Storing the list and filtering with an empty query shows every entry and redraws the
            // chips for the current selection.
            allBpcEntries = entries
            applyBtxEntryFilter("")
            btxToolEmptyView?.text = "Archive does not contain .btx textures"
            btxToolEmptyView?.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
            // For 42 entries in "a/b.bpc" the header reads "a/b.bpc • BTX: 42 • export: <hint for
            // b>".
            btxToolMetaView?.text = "${currentArchive.relativePath} • BTX: ${entries.size} • export: ${btxConverter?.getArchiveExportHint(currentArchive.file.nameWithoutExtension) ?: "files/BTX"}"
            // Build previews for the first entries right away
            entries.take(18).forEach { requestBtxEntryPreview(it) }
        }
    }

    /**
     * Rebuilds the home chips from scratch. Two of them both call showBtxArchiveList(), which also
     * rescans the archives.
     */
    private fun renderBtxHomeActions() {
        val container = btxToolHomeActions ?: return
        container.removeAllViews()
        container.addView(
            createBtxActionChip(
                title = "Архивы textures",
                accent = true,
                action = { showBtxArchiveList() }
            )
        )
        container.addView(
            createBtxActionChip(
                title = "Локальный конвертер",
                action = { showBtxActionDialog() }
            )
        )
        container.addView(
            createBtxActionChip(
                title = "Обновить список",
                action = { showBtxArchiveList() }
            )
        )
        container.addView(
            createBtxActionChip(
                title = "Папка экспорта",
                action = { launchBtxOutputFolderPicker() }
            )
        )
    }

    /**
     * Chips follow the selection. With at least one entry selected they offer clearing the
     * selection and exporting the selected entries. With none, they offer adding a texture and
     * exporting the whole archive. applyBtxEntryFilter() calls this after each change, so the
     * count in the label stays current.
     */
    private fun renderBtxArchiveActions(archive: BpcArchiveItem) {
        val container = btxToolArchiveActions ?: return
        container.removeAllViews()

        val selectedCount = allBpcEntries.count { it.isSelected }
        container.addView(
            createBtxActionChip(
                title = "Назад к архивам",
                accent = true,
                action = { showBtxArchiveList() }
            )
        )

        if (selectedCount > 0) {
            container.addView(
                createBtxActionChip(
                    title = "Снять выделение ($selectedCount)",
                    action = { clearBtxSelection() }
                )
            )
            container.addView(
                createBtxActionChip(
                    title = "Выбранные PNG",
                    action = { exportSelectedEntries(archive, BpcExportFormat.PNG) }
                )
            )
            container.addView(
                createBtxActionChip(
                    title = "Выбранные BTX",
                    action = { exportSelectedEntries(archive, BpcExportFormat.BTX) }
                )
            )
        } else {
            container.addView(
                createBtxActionChip(
                    title = "Добавить текстуру",
                    action = { showAddTextureDialog(archive) }
                )
            )
            container.addView(
                createBtxActionChip(
                    title = "Экспортировать всё PNG",
                    action = { exportAllFromArchive(archive, BpcExportFormat.PNG) }
                )
            )
            container.addView(
                createBtxActionChip(
                    title = "Экспортировать всё BTX",
                    action = { exportAllFromArchive(archive, BpcExportFormat.BTX) }
                )
            )
        }
    }

    /**
     * Builds a clickable rounded card with one text label. Accent chips use the lazily loaded font
     * and a different colour pair.
     */
    private fun createBtxActionChip(
        title: String,
        accent: Boolean = false,
        action: () -> Unit
    ): MaterialCardView {
        val card = MaterialCardView(ctx).apply {
            radius = dpToPx(14).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor(if (accent) "#00E5CC" else "#1A1A1F"))
            // Wrap-content size with an 8 dp end margin, so chips sit in a row in the LinearLayout
            // container.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dpToPx(8)
            }
        }

        val label = TextView(card.context).apply {
            text = title
            setTextColor(Color.parseColor(if (accent) "#0A0A0F" else "#FFFFFF"))
            textSize = 13f
            typeface = if (accent) boldFont else Typeface.DEFAULT_BOLD
            setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
        }

        card.addView(label)
        card.setOnClickListener { action() }
        return card
    }

    /**
     * Filters the full entry list by the trimmed query, ignoring case, against either the entry's
     * archive path or its display name. For example, "radar" matches "gui/radar196.btx". It is the
     * single place that pushes entries to the adapter.
     */
    private fun applyBtxEntryFilter(query: String) {
        val adapter = bpcTextureAdapter ?: return
        val normalized = query.trim()
        val filtered = if (normalized.isEmpty()) {
            allBpcEntries
        } else {
            allBpcEntries.filter {
                it.archivePath.contains(normalized, ignoreCase = true) ||
                    it.displayName.contains(normalized, ignoreCase = true)
            }
        }

        adapter.replaceData(filtered)
        // Tells the two empty cases apart: the archive has no entries at all, or nothing matches
        // the query.
        btxToolEmptyView?.text = if (allBpcEntries.isEmpty()) {
            "Archive does not contain .btx textures"
        } else {
            "No textures match \"$normalized\""
        }
        btxToolEmptyView?.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // Redraws the chips here so that every selection change, which always ends in this call,
        // updates the selected count.
        currentBpcArchive?.let { renderBtxArchiveActions(it) }
    }

    /**
     * Flips the selection flag of every entry whose path equals the given one, ignoring case. It
     * then refilters with the current search text so the visible list and chips stay consistent.
     */
    private fun toggleBtxEntrySelection(entry: BpcTextureEntry) {
        allBpcEntries = allBpcEntries.map {
            if (it.archivePath.equals(entry.archivePath, ignoreCase = true)) {
                it.copy(isSelected = !it.isSelected)
            } else {
                it
            }
        }
        applyBtxEntryFilter(btxToolSearchInput?.text?.toString().orEmpty())
    }

    internal fun clearBtxSelection() {
        // Returns early when nothing is selected, to skip a redundant redraw.
        if (allBpcEntries.none { it.isSelected }) return
        allBpcEntries = allBpcEntries.map { it.copy(isSelected = false) }
        applyBtxEntryFilter(btxToolSearchInput?.text?.toString().orEmpty())
    }

    /**
     * Starts at most one background preview build per entry. Entries whose state is already Ready
     * or Failed are ignored.
     */
    private fun requestBtxEntryPreview(entry: BpcTextureEntry) {
        if (entry.previewState !is PreviewState.Loading) return
        val archive = currentBpcArchive ?: return
        // Key is "<archive path>|<lowercased entry path>"
        val previewKey = "${archive.file.absolutePath}|${entry.archivePath.lowercase()}"
        // add() returns false when the key is already present, which means a build for this entry
        // is already running.
        if (!btxPreviewLoading.add(previewKey)) return

        val repo = bpcArchiveRepository ?: return
        val previewRepo = bpcPreviewRepository ?: return
        // The job removes its own key before any other check. A result for an archive that is no
        // longer open is then discarded instead of being applied to the wrong list.
        btxPreviewJobs[previewKey] = lifecycleScope.launch {
            val state = withContext(Dispatchers.IO) {
                previewRepo.loadPreview(archive, entry, PreviewBytesReader(repo, archive, entry))
            }
            btxPreviewLoading.remove(previewKey)
            btxPreviewJobs.remove(previewKey)
            if (currentBpcArchive?.file?.absolutePath != archive.file.absolutePath) return@launch
            updateBtxEntryPreviewState(entry.archivePath, state)
        }
    }

    /**
     * Rebuilds the key from the open archive. When called from a finished preview job, that job
     * has already removed its own key, so the cancel here does not hit the running job.
     */
    private fun updateBtxEntryPreviewState(entryPath: String, previewState: PreviewState) {
        val previewKey = "${currentBpcArchive?.file?.absolutePath.orEmpty()}|${entryPath.lowercase()}"
        btxPreviewLoading.remove(previewKey)
        btxPreviewJobs.remove(previewKey)?.cancel()
        // Updates the matching entry by path, ignoring case, and refilters so the adapter receives
        // the new state.
        allBpcEntries = allBpcEntries.map {
            if (it.archivePath.equals(entryPath, ignoreCase = true)) {
                it.copy(previewState = previewState)
            } else {
                it
            }
        }
        applyBtxEntryFilter(btxToolSearchInput?.text?.toString().orEmpty())
    }

    /**
     * While any entry is selected, a tap toggles selection instead of opening a preview. Otherwise
     * the outcome depends on the entry's preview state.
     */
    private fun previewBtxEntry(entry: BpcTextureEntry) {
        if (allBpcEntries.any { it.isSelected }) {
            toggleBtxEntrySelection(entry)
            return
        }

        when (val state = entry.previewState) {
            is PreviewState.Ready -> DialogUtils.showImageDialog(ctx, state.pngFile, entry.archivePath)
            is PreviewState.Failed -> NeizzirToast.show(ctx, "Preview unavailable: ${state.reason}", 0)
            // A tap on a preview still building requests it again; the loading set makes this a
            // no-op if a build is already running.
            PreviewState.Loading -> {
                requestBtxEntryPreview(entry)
                NeizzirToast.show(ctx, "Preview building...", 0)
            }
        }
    }

    /**
     * Offers the two export formats for a single entry; each choice goes to exportSingleEntry()
     * with its format.
     */
    private fun showBtxEntryExportDialog(entry: BpcTextureEntry) {
        LauncherDialogHelper.showActionDialog(
            context = ctx,
            title = entry.displayName,
            message = "Экспорт из архива",
            actions = listOf(
                LauncherDialogHelper.ActionItem(
                    title = "Экспортировать как PNG",
                    icon = true,
                    subtitle = "Декодировать BTX локально и сохранить PNG."
                ) {
                    exportSingleEntry(entry, BpcExportFormat.PNG)
                },
                LauncherDialogHelper.ActionItem(
                    title = "Экспортировать как BTX",
                    subtitle = "Сохранить исходный entry из архива без изменений."
                ) {
                    exportSingleEntry(entry, BpcExportFormat.BTX)
                }
            )
        )
    }

    /**
     * The PNG choice appears only when the repository reports that the archive supports it; adding
     * a ready BTX is always offered.
     */
    private fun showAddTextureDialog(archive: BpcArchiveItem) {
        val repo = bpcArchiveRepository ?: return
        val canAddPng = repo.canAddPng(archive)
        val actions = mutableListOf<LauncherDialogHelper.ActionItem>()
        if (canAddPng) {
            actions += LauncherDialogHelper.ActionItem(
                title = "Добавить PNG",
                icon = true,
                subtitle = "PNG будет конвертирован локально в BTX по шаблону из архива."
            ) {
                launchArchiveImportPicker(PendingArchiveImport.Add(archive, ArchiveImportKind.PNG))
            }
        }
        actions += LauncherDialogHelper.ActionItem(
            title = "Добавить BTX",
            subtitle = "Добавить готовый BTX без дополнительной конвертации."
        ) {
            launchArchiveImportPicker(PendingArchiveImport.Add(archive, ArchiveImportKind.BTX))
        }

        LauncherDialogHelper.showActionDialog(
            context = ctx,
            title = "Добавить текстуру",
            message = if (canAddPng) {
                "PNG будет упакован по локальному конвертеру и сохранён прямо в исходный .bpc."
            } else {
                "В архиве нет BTX-шаблона. Сейчас доступно только добавление готового BTX."
            },
            actions = actions
        )
    }

    /**
     * Dialog for the standalone converter; its results come back through the launchers registered
     * in the constructor.
     */
    private fun showBtxActionDialog() {
        val converter = btxConverter ?: return
        LauncherDialogHelper.showActionDialog(
            context = ctx,
            title = "BTX локальный конвертер",
            message = converter.getOutputTargetHint(),
            actions = listOf(
                LauncherDialogHelper.ActionItem(
                    title = "Выбрать файлы PNG/BTX",
                    icon = true,
                    subtitle = "Смешанный режим: PNG -> BTX, BTX -> PNG в одном запуске."
                ) {
                    launchBtxFilePicker()
                },
                LauncherDialogHelper.ActionItem(
                    title = "Конвертировать папку целиком",
                    subtitle = "Рекурсивно обработать все PNG и BTX внутри выбранной папки."
                ) {
                    launchBtxInputFolderPicker()
                },
                LauncherDialogHelper.ActionItem(
                    title = "Выбрать папку сохранения",
                    subtitle = "Переопределить стандартный вывод files/BTX."
                ) {
                    launchBtxOutputFolderPicker()
                },
                LauncherDialogHelper.ActionItem(
                    title = "Сбросить папку сохранения",
                    subtitle = "Вернуться к стандартной директории files/BTX."
                ) {
                    // After the folder override is cleared, the current screen is redrawn so the
                    // header shows the default target again.
                    converter.clearOutputFolderOverride()
                    refreshVisibleState()
                }
            )
        )
    }

    /**
     * Shows a busy dialog first and then hands the work to exportSingleEntryBlock() in the view
     * lifecycle scope. Nothing happens if no archive is open.
     */
    private fun exportSingleEntry(entry: BpcTextureEntry, format: BpcExportFormat) {
        val archive = currentBpcArchive ?: return
        val repo = bpcArchiveRepository ?: return
        val converter = btxConverter ?: return
        val progressDialog = LauncherDialogHelper.createBusyDialog(
            context = ctx,
            title = "Экспорт",
            message = "Обработка ${entry.displayName}..."
        ).apply { show() }

        lifecycleScope.launch {
            exportSingleEntryBlock(archive, progressDialog, converter, format, repo, entry)
        }
    }

    /**
     * Exports every loaded entry, ignoring the search filter, but only when the archive is the one
     * currently open; otherwise the list passed on is empty.
     */
    private fun exportAllFromArchive(archive: BpcArchiveItem, format: BpcExportFormat) {
        val entries = if (currentBpcArchive?.file?.absolutePath == archive.file.absolutePath) allBpcEntries else emptyList()
        exportEntries(archive, entries, format, "Экспорт архива", clearSelectionOnSuccess = false)
    }

    /**
     * Selection is read from the full list, so entries hidden by the current search are exported
     * too.
     */
    private fun exportSelectedEntries(archive: BpcArchiveItem, format: BpcExportFormat) {
        val selectedEntries = allBpcEntries.filter { it.isSelected }
        if (selectedEntries.isEmpty()) {
            NeizzirToast.show(ctx, "Нет выделенных текстур", 0)
            return
        }
        exportEntries(archive, selectedEntries, format, "Экспорт выбранных", clearSelectionOnSuccess = true)
    }

    /**
     * Shows a determinate progress dialog and runs exportEntriesTask() in the view lifecycle
     * scope. The dialog's cancel button cancels that job.
     */
    private fun exportEntries(
        archive: BpcArchiveItem,
        entries: List<BpcTextureEntry>,
        format: BpcExportFormat,
        dialogTitle: String,
        clearSelectionOnSuccess: Boolean
    ) {
        val repo = bpcArchiveRepository ?: return
        val converter = btxConverter ?: return
        // The cancel callback reads this variable when the button is tapped. It is assigned right
        // after the dialog is created, so the callback and the job can refer to each other.
        var task: Job? = null
        val progressDialog = LauncherDialogHelper.createDeterminateProgressDialog(
            context = ctx,
            title = dialogTitle,
            maxProgress = max(entries.size, 1),
            cancelText = "Отмена",
            onCancel = {
                task?.cancel()
            }
        ).apply {
            setMessage("Подготовка ${archive.file.name}...")
            show()
        }

        task = lifecycleScope.launch {
            exportEntriesTask(entries, progressDialog, this@BtxArchiveToolController, archive, clearSelectionOnSuccess, converter, repo, format)
        }
    }

    /**
     * Records the pending import before the picker opens, because the result callback has no other
     * way to know which operation it belongs to. Any file type can be picked; the name check comes
     * afterwards.
     */
    private fun launchArchiveImportPicker(pending: PendingArchiveImport) {
        pendingArchiveImport = pending
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        bpcImportChooser.launch(intent)
    }

    /**
     * Consumes the pending import exactly once. It is cleared before any check, so a rejected or
     * cancelled pick cannot carry over to the next one.
     */
    private fun handleBpcImportResult(uri: Uri?) {
        val pending = pendingArchiveImport ?: return
        pendingArchiveImport = null
        if (uri == null) return

        // The display name is needed to check the file extension against the expected import kind.
        val sourceName = getUriDisplayName(uri)
        if (sourceName == null) {
            NeizzirToast.show(ctx, "Не удалось определить имя файла", 0)
            return
        }
        if (!matchesImportKind(sourceName, pending)) {
            NeizzirToast.show(ctx, "Неподдерживаемый формат: $sourceName", 0)
            return
        }

        lifecycleScope.launch {
            val sourceBytes = withContext(Dispatchers.IO) {
                // The whole file is read into memory on Dispatchers.IO. A read error or a null
                // stream becomes an empty array and ends in the "empty file" message.
                runCatching {
                    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                }.getOrNull() ?: ByteArray(0)
            }

            if (sourceBytes.isEmpty()) {
                NeizzirToast.show(ctx, "Файл импорта пустой", 0)
                return@launch
            }

            // A replace starts at once with the chosen entry; an add first asks the user for the
            // target path inside the archive.
            when (pending) {
                is PendingArchiveImport.Replace -> performArchiveReplace(
                    archive = pending.archive,
                    entry = pending.entry,
                    sourceName = sourceName,
                    sourceBytes = sourceBytes
                )

                is PendingArchiveImport.Add -> promptArchiveEntryName(sourceName) { targetPath, overwrite ->
                    performArchiveAdd(
                        archive = pending.archive,
                        targetPath = targetPath,
                        sourceName = sourceName,
                        sourceBytes = sourceBytes,
                        overwrite = overwrite
                    )
                }
            }
        }
    }

    /**
     * Asks for the path inside the archive, which the repository validates, and suggests the
     * source name with its last extension changed to .btx. For example, "icon.png" becomes
     * "icon.btx", and a name with no dot just gets ".btx" added. Backslashes become forward
     * slashes. If the path already exists among the loaded entries, ignoring case, the user must
     * confirm overwriting first.
     */
    private fun promptArchiveEntryName(sourceName: String, onConfirmed: (String, Boolean) -> Unit) {
        val repo = bpcArchiveRepository ?: return
        LauncherDialogHelper.showInputDialog(
            context = ctx,
            title = "Путь файла в архиве",
            hint = "Например: radar196.btx или gui/custom/newtex.btx",
            initialText = sourceName.substringBeforeLast('.', sourceName) + ".btx",
            placeholder = "radar196.btx",
            validate = { repo.validateEntryPath(it) },
            onResult = { targetPath ->
                val normalizedPath = targetPath.replace('\\', '/')
                val exists = allBpcEntries.any { it.archivePath.equals(normalizedPath, ignoreCase = true) }
                if (exists) {
                    // onConfirmed gets overwrite = true only through this confirmation, so an
                    // existing entry is never overwritten silently.
                    LauncherDialogHelper.showConfirmDialog(
                        context = ctx,
                        title = "Перезаписать запись?",
                        message = "$normalizedPath уже существует в архиве.",
                        confirmText = "Перезаписать",
                        negativeText = "Отмена",
                        onConfirm = {
                            onConfirmed(normalizedPath, true)
                        }
                    )
                } else {
                    onConfirmed(normalizedPath, false)
                }
            }
        )
    }

    /**
     * Shows a busy dialog and runs ArchiveReplaceCoroutine in the view lifecycle scope. The
     * controller is passed in so the coroutine can update these views.
     */
    private fun performArchiveReplace(
        archive: BpcArchiveItem,
        entry: BpcTextureEntry,
        sourceName: String,
        sourceBytes: ByteArray
    ) {
        val repo = bpcArchiveRepository ?: return
        val previewRepo = bpcPreviewRepository ?: return
        val progressDialog = LauncherDialogHelper.createBusyDialog(
            context = ctx,
            title = "Архив BTX",
            message = "Замена ${entry.displayName}..."
        ).apply { show() }

        lifecycleScope.launch {
            ArchiveReplaceCoroutine(previewRepo, archive, progressDialog, this@BtxArchiveToolController, entry, repo, sourceName, sourceBytes).run()
        }
    }

    /**
     * Works like the replace path, but also passes the target path and the overwrite flag chosen
     * in the name prompt.
     */
    private fun performArchiveAdd(
        archive: BpcArchiveItem,
        targetPath: String,
        sourceName: String,
        sourceBytes: ByteArray,
        overwrite: Boolean
    ) {
        val repo = bpcArchiveRepository ?: return
        val previewRepo = bpcPreviewRepository ?: return
        val progressDialog = LauncherDialogHelper.createBusyDialog(
            context = ctx,
            title = "Архив BTX",
            message = "Добавление $targetPath..."
        ).apply { show() }

        lifecycleScope.launch {
            ArchiveAddCoroutine(previewRepo, archive, progressDialog, this@BtxArchiveToolController, targetPath, repo, sourceName, sourceBytes, overwrite).run()
        }
    }

    /**
     * Returns a copy whose size and modification time are read again from the file on disk.
     */
    internal fun refreshArchiveState(archive: BpcArchiveItem): BpcArchiveItem {
        return archive.copy(sizeBytes = archive.file.length(), lastModified = archive.file.lastModified())
    }

    /**
     * Checks the lowercased file name against the expected kind, so "Tex.PNG" passes a PNG check.
     * A replace defaults to accepting any of the three listed extensions.
     */
    private fun matchesImportKind(fileName: String, pending: PendingArchiveImport): Boolean {
        val lower = fileName.lowercase()
        return when ((pending as? PendingArchiveImport.Replace)?.expectedKind ?: (pending as? PendingArchiveImport.Add)?.expectedKind ?: ArchiveImportKind.ANY) {
            ArchiveImportKind.ANY -> lower.endsWith(".btx") || lower.endsWith(".png") || lower.endsWith(".pngg")
            ArchiveImportKind.PNG -> lower.endsWith(".png") || lower.endsWith(".pngg")
            ArchiveImportKind.BTX -> lower.endsWith(".btx")
        }
    }

    /**
     * Asks the content provider for the document's display name. It returns null when the query
     * gives no cursor or no row, and use closes the cursor.
     */
    private fun getUriDisplayName(uri: Uri): String? {
        val cursor: Cursor? = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        return cursor?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    private fun launchBtxFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            // Allows several files in one pick, which the converter handles together.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        btxChooser.launch(intent)
    }

    private fun launchBtxInputFolderPicker() {
        btxFolderChooser.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }

    private fun launchBtxOutputFolderPicker() {
        btxOutputFolderChooser.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }

    /**
     * Does nothing unless the panel is attached to a parent. Otherwise it reopens the current
     * archive, which reloads its entries and restarts previews, or rescans the archive list.
     */
    internal fun refreshVisibleState() {
        if (toolView?.parent == null) return
        currentBpcArchive?.let(::openBtxArchive) ?: showBtxArchiveList()
    }

    /**
     * Cancels and forgets every preview build. Unlike onPause(), it leaves the listing job
     * running.
     */
    private fun cancelPreviewRequests() {
        btxPreviewJobs.values.forEach { it.cancel() }
        btxPreviewJobs.clear()
        btxPreviewLoading.clear()
    }

    /**
     * Multiplies by the screen density and truncates; 14 dp at a density of 2.75 gives 38.5, which
     * becomes 38 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * ctx.resources.displayMetrics.density).toInt()
    }

    /**
     * Import kinds checked against the picked file's extension; ANY is the default for a replace.
     */
    private enum class ArchiveImportKind {
        ANY,
        PNG,
        BTX
    }

    /**
     * Describes an import waiting for the picker result: either adding a new entry of one kind, or
     * replacing a given entry.
     */
    private sealed class PendingArchiveImport {
        data class Add(
            val archive: BpcArchiveItem,
            val expectedKind: ArchiveImportKind
        ) : PendingArchiveImport()

        data class Replace(
            val archive: BpcArchiveItem,
            val entry: BpcTextureEntry,
            val expectedKind: ArchiveImportKind = ArchiveImportKind.ANY
        ) : PendingArchiveImport()
    }
}
