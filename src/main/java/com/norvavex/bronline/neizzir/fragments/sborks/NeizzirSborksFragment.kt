/*
 * Shows the catalogue of downloadable builds fetched from the builds API, and lets the user
 * search, sort, like, share, download and install them. fetchFolders and refreshData load the
 * folder list with per-folder stats into allFolders, then applyFilters filters, sorts and submits
 * it to SborksAdapter. The adapter reports row actions back through the callbacks passed in
 * onCreateView. A download first passes the key and subscription check in
 * sendAndroidIdToServerAndMaybeDownload. Files are then fetched into sborks2, moved into sborks
 * and installed. Creation dates for the "newest" sort load in the background into
 * createdDatesCache, and applyFilters runs again once they arrive.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.activities.main.ui.MenuFragment
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.activities.main.util.ResourceFileSafety
import com.norvavex.bronline.neizzir.fragments.custom.ui.CustomSbFragment
import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi
import com.norvavex.bronline.neizzir.fragments.sborks.storage.LikesStorage
import com.norvavex.bronline.neizzir.fragments.sborks.ui.Dialogs
import com.norvavex.bronline.neizzir.fragments.sborks.ui.DownloadDialogUi
import com.norvavex.bronline.neizzir.fragments.sborks.ui.SborksDesignHelper
import com.norvavex.bronline.neizzir.fragments.sborks.ui.ScrollHideShowHelper
import com.norvavex.bronline.neizzir.fragments.sborks.ui.adapter.SborksAdapter
import com.norvavex.bronline.neizzir.fragments.sborks.util.DateUtils
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.fragments.sborks.util.SborksNewestSupport
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fragment's state lives in plain fields that are read and written only from main-thread
 * callbacks and lifecycle-scope coroutines. Sorting, filtering and download bookkeeping therefore
 * need no locking here.
 */
class NeizzirSborksFragment : Fragment() {

    private lateinit var list: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var sortSpinner: Spinner
    private lateinit var searchEditText: EditText
    private lateinit var clearSearchButton: ImageView
    private lateinit var tabAll: TextView
    private lateinit var tabMy: TextView
    /**
     * Final home of downloaded builds under the external files parent. Row state, tab filtering
     * and installs all check for a subdirectory named after the folder.
     */
    private lateinit var sborksDir: File
    /**
     * Liked folder names, read once when the view is created and handed to the adapter. Later
     * toggles are written to LikesStorage but not back into this set.
     */
    private lateinit var liked: Set<String>
    /**
     * Internal rather than private, so code outside this class in the same module can reach the
     * adapter and the dialog below.
     */
    internal lateinit var adapter: SborksAdapter

    /**
     * Assigned only in showDownloadDialog. Every reader first checks isInitialized, because a
     * download or cleanup can finish before any dialog was created.
     */
    internal lateinit var downloadUi: DownloadDialogUi

    private lateinit var scrollHelper: ScrollHideShowHelper

    /**
     * Download counters, reset or recomputed at the start of each startFolderDownload run.
     * totalSize is the exact sum of the listed file sizes.
     */
    private var totalFiles = 0
    private var downloadedFiles = 0
    internal var totalSize = 0L
    internal var downloadedSize = 0L
    /**
     * Job of the running download. The dialog's cancel button cancels it, and the finally block of
     * the download sets it back to null.
     */
    private var downloadJob: Job? = null
    /**
     * Blocks a second startFolderDownload while one runs. It is cleared only in that download's
     * finally block.
     */
    private var isDownloading = false

    /**
     * Folder the user last asked to download, or the one from a deep link. It is stored here but
     * not read anywhere in this class.
     */
    private var selectedFolder: String? = null
    /**
     * Debounce flag for the download button. onDownloadClick sets it and clears it 3000 ms later.
     */
    private var isButtonLocked = false

    /**
     * The initial value is replaced in setupSortSpinner, which forces NEWEST before any list is
     * shown.
     */
    private var currentSortType = SortType.DOWNLOADS
    private var currentTabType = TabType.ALL_BUILDS
    /**
     * Unfiltered list from the last successful load. applyFilters treats an empty list as "not
     * loaded yet" and does nothing.
     */
    private var allFolders: List<FolderData> = emptyList()
    /**
     * Raw search text. Matching lowercases both sides with the default locale.
     */
    private var currentSearchQuery: String = ""

    /**
     * Folder name to server update date, filled by parseFolders. The adapter's update-available
     * callback reads it and uses an empty string when a folder is missing.
     */
    private val lastUpdate = mutableMapOf<String, String>()
    /**
     * Creation dates used by the newest sort. Entries exist only for folders whose date was
     * resolved, and resetCreatedDatesState empties the map before each reload.
     */
    private val createdDatesCache = mutableMapOf<String, Date>()
    /**
     * Background job filling createdDatesCache. It is non-null only while that job is active, so
     * loadDatesInBackground can skip starting a second one.
     */
    private var createdDatesJob: Job? = null

    // Loading/empty containers
    private var loadingContainer: LinearLayout? = null
    /**
     * Empty-state views. showEmptyState and hideEmptyState look the container up again through
     * view instead of using these fields.
     */
    private var emptyContainer: LinearLayout? = null
    private var emptyText: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The layout must contain every id looked up below. findViewById on the lateinit fields
        // would fail at the first use of a missing view.
        val v = inflater.inflate(R.layout.neizzir_sborks, container, false)

        list = v.findViewById(R.id.neizzir8_list)
        progressBar = v.findViewById(R.id.neizzir_progressBar)
        progressText = v.findViewById(R.id.neizzir_progressText)
        sortSpinner = v.findViewById(R.id.neizzir17_sortSpinner)
        searchEditText = v.findViewById(R.id.neizzir17_searchEditText)
        clearSearchButton = v.findViewById(R.id.neizzir17_clearSearchButton)
        tabAll = v.findViewById(R.id.neizzir17_tabAll)
        tabMy = v.findViewById(R.id.neizzir17_tabMy)

        // Loading & empty states
        loadingContainer = v.findViewById(R.id.neizzir20_loading_container)
        emptyContainer = v.findViewById(R.id.neizzir20_empty_container)
        emptyText = v.findViewById(R.id.neizzir16_DelCarSnow)

        val searchCard = v.findViewById<MaterialCardView>(R.id.neizzir17_topCard)
        val searchDivider = v.findViewById<View>(R.id.neizzir17_divider)

        // sborksDir is set before the adapter is built because the adapter's callbacks resolve
        // folders against it.
        val externalDir = FileUtils.externalFilesParent(requireContext())
        sborksDir = File(externalDir, "sborks")

        // The callbacks are positional. In order they handle: downloaded check, update check,
        // download, install, delete, FAQ, like toggle, subscription retry and share.
        liked = LikesStorage.getLiked(requireContext())
        adapter = SborksAdapter(
            liked,
            { folder -> File(sborksDir, folder).exists() },
            { folder ->
                val local = File(sborksDir, folder)
                val updateDate = lastUpdate[folder] ?: ""
                DateUtils.isUpdateAvailable(local, updateDate)
            },
            { item ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // indexOf returns -1 when the item is no longer in the current list, and -1
                    // equals RecyclerView.NO_POSITION, so a stale item is skipped.
                    val position = adapter.currentList.indexOf(item)
                    if (position != RecyclerView.NO_POSITION) {
                        adapter.notifyItemChanged(position)
                    }
                }
                onDownloadClick(item, File(sborksDir, item.folderName))
            },
            { item -> installFolder(File(sborksDir, item.folderName)) },
            { item ->
                // Удаление без диалога подтверждения
                FileUtils.deleteFolder(File(sborksDir, item.folderName))
                // Reloads the list after deleting so the row and the "my builds" tab reflect the
                // removed folder.
                refreshData()
            },
            { item -> showFaqDialog(item) },
            { item, nowLiked ->
                lifecycleScope.launch {
                    LikesStorage.setLiked(requireContext(), item.folderName, nowLiked)
                    val androidId = DeviceIdentity.current(requireContext()).orEmpty()
                    // The builds API counts the like; a failed request leaves the local mark.
                    try {
                        if (nowLiked) SborksApi.like(item.folderName, androidId) else SborksApi.removeLike(item.folderName, androidId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {}
                }
            },
            { item ->
                viewLifecycleOwner.lifecycleScope.launch {
                    sendAndroidIdToServerAndMaybeDownload(item.folderName)
                }
            },
            { item -> shareFolderLink(item.folderName) },
            viewLifecycleOwner.lifecycleScope
        )
        // The adapter must be attached before fetchFolders, whose coroutine submits the first list
        // to it.
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(requireContext())

        // Removes leftovers of an interrupted download in sborks2 before anything else runs.
        deleteTempSborks()
        setupTabs()
        setupSortSpinner()
        setupSearch()
        // Starts the network load with the tab and sort already set, so the first applyFilters
        // uses them.
        fetchFolders()
        list.isNestedScrollingEnabled = false

        // A folder passed in the arguments starts the key and subscription check at once, in
        // parallel with the list load.
        val deepFolder = arguments?.getString("EXTRA_SFORK_FOLDER")
        if (!deepFolder.isNullOrEmpty()) {
            selectedFolder = deepFolder
            sendAndroidIdToServerAndMaybeDownload(deepFolder)
        }

        // Инициализация хелпера скролла
        scrollHelper = ScrollHideShowHelper(
            topCard = searchCard,
            divider = searchDivider,
            recyclerView = list
        ).apply {
            // Connects the search card and divider to list scrolling. The object keeps its own
            // listener on the RecyclerView.
            setup()
        }

        // Bottom nav
        setupBottomNavigation(v)

        return v
    }

    //region Bottom Navigation
    private fun setupBottomNavigation(root: View) {
        // Each of the four nav items is optional in the layout, hence the safe calls. Home and
        // tabs go through NeizzirNavigator with the current activity.
        root.findViewById<LinearLayout>(R.id.neizzir_nav_home)?.setOnClickListener {
            NeizzirNavigator.home(activity)
        }
        root.findViewById<LinearLayout>(R.id.neizzir_nav_custom)?.setOnClickListener {
            NeizzirNavigator.openTab(activity, CustomSbFragment::class.java, null) {
                CustomSbFragment()
            }
        }
        // Starts the game only when the host activity is NEIZZIR, and does nothing otherwise.
        root.findViewById<LinearLayout>(R.id.neizzir_nav_play)?.setOnClickListener {
            (activity as? NEIZZIR)?.startGame()
        }
        root.findViewById<LinearLayout>(R.id.neizzir_nav_menu)?.setOnClickListener {
            NeizzirNavigator.openTab(activity, MenuFragment::class.java, null) {
                MenuFragment()
            }
        }
    }
//endregion

    //region Search Setup
    private fun setupSearch() {
        // Each change of the query re-filters with USER_ACTION, which scrolls the list back to the
        // top.
        SborksDesignHelper.setupSearch(
            editText = searchEditText,
            clearButton = clearSearchButton,
            onSearchChanged = { query ->
                currentSearchQuery = query
                applyFilters(ListUpdateReason.USER_ACTION)
            }
        )
    }
//endregion

    //region Setup Tabs
    private fun setupTabs() {
        // The stored tab index is used directly as an index into TabType.entries, so the tab order
        // must match that enum's declaration order.
        val prefs = requireContext().getSharedPreferences("sborks_prefs", Context.MODE_PRIVATE)
        val selectedTab = prefs.getInt("selected_tab", 0)
        // TabType.entries is indexed with the stored value, which defaults to 0 when nothing has
        // been saved.
        currentTabType = TabType.entries[selectedTab]

        SborksDesignHelper.setupTabs(
            tabAll = tabAll,
            tabMy = tabMy,
            context = requireContext(),
            initialTabIndex = selectedTab,
            onTabSelected = { position ->
                currentTabType = TabType.entries[position]
                prefs.edit().putInt("selected_tab", position).apply()
                applyFilters(ListUpdateReason.USER_ACTION)
            }
        )
    }
//endregion

    //region Sort Spinner Setup
    private fun setupSortSpinner() {
        // The spinner position indexes SortType.entries, so these labels must stay in that enum's
        // declaration order.
        val sortOptions = arrayOf("По загрузкам", "Новые", "По лайкам")
        val context = requireContext()
        sortSpinner.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sortOptions) {}

        val prefs = requireContext().getSharedPreferences("sborks_prefs", Context.MODE_PRIVATE)
        // Selects the second label and sets NEWEST before the listener is attached. The saved
        // "sort_type" value is not read here.
        sortSpinner.setSelection(1)
        currentSortType = SortType.NEWEST

        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // Saves the chosen position under "sort_type" in the same prefs file as the tab.
                currentSortType = SortType.entries[position]
                prefs.edit().putInt("sort_type", position).apply()
                // NEWEST needs a creation date for each folder. If any is missing,
                // loadDatesInBackground runs and applies the filters itself when it finishes.
                // Otherwise the list is re-sorted immediately.
                val hasMissingCreatedDates = allFolders.any { !createdDatesCache.containsKey(it.folderName) }
                if (currentSortType == SortType.NEWEST && hasMissingCreatedDates) {
                    loadDatesInBackground()
                } else {
                    applyFilters(ListUpdateReason.USER_ACTION)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
//endregion

    //region Apply Filters
    private fun applyFilters(reason: ListUpdateReason = ListUpdateReason.USER_ACTION) {
        // Before the first load finishes there is nothing to show. This early return keeps the
        // loading view untouched instead of showing an empty message.
        if (allFolders.isEmpty()) return

        // The "my builds" tab keeps only folders that already exist under sborksDir. It checks the
        // disk on every call.
        var filtered = when (currentTabType) {
            TabType.ALL_BUILDS -> allFolders
            TabType.MY_BUILDS -> allFolders.filter { File(sborksDir, it.folderName).exists() }
        }

        // Substring match on the folder name only. For example, the query "ns" matches "NightSet"
        // because both sides are lowercased.
        if (currentSearchQuery.isNotEmpty()) {
            val query = currentSearchQuery.lowercase(Locale.getDefault())
            filtered = filtered.filter { it.folderName.lowercase(Locale.getDefault()).contains(query) }
        }

        // Each sort returns a new list, and allFolders stays in server order.
        filtered = when (currentSortType) {
            SortType.NEWEST -> sortByNewest(filtered)
            SortType.DOWNLOADS -> sortByDownloads(filtered)
            SortType.LIKES -> sortByLikes(filtered)
        }

        // EMPTY STATE
        if (filtered.isEmpty()) {
            // The message is chosen in priority order: an active search first, then the tab.
            val message = when {
                currentSearchQuery.isNotEmpty() -> "По запросу \"$currentSearchQuery\" ничего не найдено"
                currentTabType == TabType.ALL_BUILDS -> "Нет доступных сборок"
                else -> "У вас пока нет установленных сборок"
            }
            showEmptyState(message)
            return
        } else {
            hideEmptyState()
        }

        // Сохраняем позицию прокрутки перед обновлением
        val anchor = when (reason) {
            ListUpdateReason.BACKGROUND_DATES_READY,
            ListUpdateReason.DATA_REFRESH -> captureScrollAnchor()
            else -> null
        }

        // The scroll position is restored in the commit callback, after the diff has been applied.
        // Background date updates and refreshes keep the same row at the same offset. A user
        // action jumps to the top, and INITIAL_LOAD leaves the default position.
        adapter.submitList(filtered) {
            when (reason) {
                ListUpdateReason.BACKGROUND_DATES_READY,
                ListUpdateReason.DATA_REFRESH -> restoreScrollAnchor(anchor)
                // USER_ACTION covers search, tab and sort changes. Returning to the top keeps the
                // best match visible.
                ListUpdateReason.USER_ACTION -> list.scrollToPosition(0)
                else -> {}
            }
        }
    }

    /**
     * Hides the list before showing the container, so only one of them is visible.
     */
    private fun showEmptyState(message: String) {
        list.visibility = View.GONE
        // Looks the container up through view, which is null after the view is destroyed. In that
        // case only the list visibility changes.
        val container = view?.findViewById<LinearLayout>(R.id.neizzir20_empty_container)
        if (container != null) {
            container.visibility = View.VISIBLE
            container.findViewById<TextView>(R.id.neizzir16_DelCarSnow)?.text = message
            SborksDesignHelper.fadeIn(container)
        }
    }

    /**
     * Makes the list visible and hides the empty container whenever there are results.
     */
    private fun hideEmptyState() {
        list.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.neizzir20_empty_container)?.visibility = View.GONE
    }

    /**
     * Delegates to SborksNewestSupport and passes the creation-date cache and parseDate, used to
     * read update dates.
     */
    private fun sortByNewest(list: List<FolderData>): List<FolderData> =
        SborksNewestSupport.sortByNewest(list, createdDatesCache, ::parseDate)

    /**
     * A comparator that puts newer dates first. It has three cases: both folders have creation
     * dates, neither has one, or only one has one.
     */
    private fun sortByNewestLegacy(list: List<FolderData>): List<FolderData> =
        list.sortedWith { a, b ->
            val d1 = createdDatesCache[a.folderName]
            val d2 = createdDatesCache[b.folderName]

            when {
                // Reversed compare: the later creation date sorts first.
                d1 != null && d2 != null -> d2.compareTo(d1)
                // With no creation dates, the parsed update dates decide. A folder whose update
                // date cannot be parsed sorts after one whose date can.
                d1 == null && d2 == null -> {
                    val upd1 = parseDate(a.updateDate)
                    val upd2 = parseDate(b.updateDate)
                    when {
                        upd1 != null && upd2 != null -> upd2.compareTo(upd1)
                        upd1 == null -> if (upd2 != null) 1 else 0
                        else -> -1
                    }
                }
                // A folder without a creation date goes after one that has it. For example, (null,
                // date) returns 1, so a moves down.
                d1 == null -> 1
                else -> -1
            }
        }
//endregion

    //region Sort Functions
    private fun sortByDownloads(list: List<FolderData>): List<FolderData> =
        list.sortedWith { a, b -> b.downloadCount.compareTo(a.downloadCount) }

    /**
     * Descending by like count. sortedWith is stable, so folders with equal counts keep their
     * incoming order.
     */
    private fun sortByLikes(list: List<FolderData>): List<FolderData> =
        list.sortedWith { a, b -> b.likeCount.compareTo(a.likeCount) }

    /**
     * Returns null for blank or unparseable text. Callers treat null as "no date" and do not fail.
     */
    private fun parseDate(dateStr: String): Date? {
        if (dateStr.isBlank()) return null

        // Patterns are tried in order with strict parsing, and the first one that parses wins. The
        // second pattern expects a literal "20" before a two-digit year.
        val formats = arrayOf("dd.MM.yyyy HH:mm", "dd.MM.'20'yy HH:mm")

        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.getDefault())
                sdf.isLenient = false
                // A pattern that fails throws, and the catch moves on to the next pattern.
                return sdf.parse(dateStr)
            } catch (_: Exception) {}
        }
        return null
    }
//endregion

    //region Fetch Folders
    private fun fetchFolders() {
        // Показываем loading
        loadingContainer?.visibility = View.VISIBLE
        // Only the loading view shows while the request runs. The list and the empty state are
        // hidden.
        list.visibility = View.GONE
        emptyContainer?.visibility = View.GONE
        // Cancels any running date loader and clears its cache, so dates from an older list cannot
        // mix into the new one.
        resetCreatedDatesState()

        // Runs on the view's lifecycle scope, so the load is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val foldersJson = SborksApi.listFolders()
                val baseFolders = parseFolders(foldersJson)

                val folderNames = baseFolders.map { it.folderName }
                // Stats are optional. Any failure, including cancellation, becomes an empty map,
                // and folders keep zero counts.
                val statsMap = runCatching { SborksApi.batchStats(folderNames) }.getOrElse { emptyMap() }
                // runCatching also swallows CancellationException. This check rethrows it if the
                // view was destroyed during batchStats.
                coroutineContext.ensureActive()

                // Stats are destructured as (likes, downloads, isNew). Folders the stats do not
                // mention are kept unchanged.
                val foldersWithStats = if (statsMap.isNotEmpty()) {
                    baseFolders.map { f ->
                        statsMap[f.folderName]?.let { (likes, downloads, isNew) ->
                            f.copy(downloadCount = downloads, likeCount = likes, isNew = isNew)
                        } ?: f
                    }
                } else {
                    baseFolders
                }

                // allFolders must be set before applyFilters, which returns early on an empty
                // list.
                allFolders = foldersWithStats
                applyFilters(ListUpdateReason.INITIAL_LOAD)

                // Прячем loading, показываем список
                loadingContainer?.visibility = View.GONE
                list.visibility = View.VISIBLE
                SborksDesignHelper.fadeIn(list)
                // The list is already shown sorted by whatever dates exist. The background loader
                // re-sorts it once creation dates arrive.
                if (currentSortType == SortType.NEWEST) {
                    loadDatesInBackground()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Повторная попытка без статистики
                try {
                    // The retry fetches the list again and skips stats, so a failure in the stats
                    // or parsing path still yields a list with zero counts.
                    val fallbackJson = SborksApi.listFolders()
                    val fallback = ArrayList<FolderData>(fallbackJson.length())
                    for (i in 0 until fallbackJson.length()) {
                        val obj = fallbackJson.getJSONObject(i)
                        val name = obj.getString("folder_name")
                        val update = obj.optString("update_date", "Дата не указана")
                        // The same fields as parseFolders, but this path does not fill lastUpdate.
                        fallback += FolderData(name, update, 0, isNewByUpdate(update), 0, false)
                    }
                    allFolders = fallback
                    applyFilters(ListUpdateReason.INITIAL_LOAD)

                    loadingContainer?.visibility = View.GONE
                    list.visibility = View.VISIBLE
                    SborksDesignHelper.fadeIn(list)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Both attempts failed. The empty state shows an error message, and a toast is
                    // shown only while the fragment has a context.
                    loadingContainer?.visibility = View.GONE
                    showEmptyState("Ошибка загрузки. Проверьте Интернет/VPN")
                    context?.let { NeizzirToast.show(it, "Проверьте Интернет/VPN", Toast.LENGTH_LONG) }
                }
            }
        }
    }

    /**
     * Throws JSONException if an item lacks "folder_name". A missing "update_date" becomes the
     * placeholder text, which then parses as no date.
     */
    private fun parseFolders(json: JSONArray): MutableList<FolderData> {
        val res = ArrayList<FolderData>(json.length())
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            val name = obj.getString("folder_name")
            val update = obj.optString("update_date", "Дата не указана")
            val isNew = isNewByUpdate(update)
            res += FolderData(name, update, 0, isNew, 0, false)
            // Records the raw update date for the adapter's update check. A duplicate name keeps
            // the last value.
            lastUpdate[name] = update
        }
        return res
    }

    /**
     * A build counts as new when its update date is no more than days × 86,400,000 ms old. With
     * the default of 2 days that is 172,800,000 ms, so an update 30 hours old (108,000,000 ms) is
     * new.
     */
    private fun isNewByUpdate(update: String, days: Int = 2): Boolean {
        if (update.isBlank()) return false
        for (p in arrayOf("dd.MM.yyyy HH:mm", "dd.MM.'20'yy HH:mm")) {
            try {
                val d = SimpleDateFormat(p, Locale.getDefault()).apply { isLenient = false }.parse(update)
                // A date in the future gives a negative difference, which is also counted as new.
                if (d != null && (System.currentTimeMillis() - d.time) <= days.toLong() * 24 * 60 * 60 * 1000) return true
            } catch (_: Exception) {}
        }
        return false
    }
//endregion

    //region FAQ Dialog
    private fun showFaqDialog(folder: FolderData) {
        // The raw name goes to the dialog as its title data. The encoded copy keeps "[" and "]"
        // unescaped.
        val folderName = folder.folderName
        val encodedFolderName = Uri.encode(folderName, "[]")

        // Video playback is launched on the view scope, separate from the dialog coroutine.
        fun loadAndPlayFromFolder(relativeFolder: String) {
            viewLifecycleOwner.lifecycleScope.launch {
                Dialogs.playFaqVideo(requireContext(), relativeFolder)
            }
        }

        // The dialog gets a callback that turns the relative folder it selects into playback.
        viewLifecycleOwner.lifecycleScope.launch {
            Dialogs.showFaqDialog(requireContext(), encodedFolderName, folderName, folder) { relativeFolder ->
                loadAndPlayFromFolder(relativeFolder)
            }
        }
    }
//endregion

    //region Download Logic
    private fun onDownloadClick(folder: FolderData, localFolder: File) {
        // Debounce: any click within 3000 ms of the last accepted one is ignored.
        if (isButtonLocked) return
        isButtonLocked = true

        var called = false

        if (localFolder.exists()) {
            // An existing folder is downloaded again when the server has a newer update, or when
            // requireCompletePack throws because files are missing.
            if (DateUtils.isUpdateAvailable(localFolder, folder.updateDate)) {
                sendAndroidIdToServerAndMaybeDownload(folder.folderName)
                called = true
            } else if (runCatching { ResourceFileSafety.requireCompletePack(localFolder) }.isFailure) {
                sendAndroidIdToServerAndMaybeDownload(folder.folderName)
                called = true
            }
        }

        // A complete, current folder is installed directly. A missing folder is downloaded.
        if (!called) {
            if (localFolder.exists()) {
                installFolder(localFolder)
            } else {
                selectedFolder = folder.folderName
                sendAndroidIdToServerAndMaybeDownload(folder.folderName)
            }
        }

        // Unlocks on the main looper after 3000 ms, whatever path was taken above.
        Handler(Looper.getMainLooper()).postDelayed({ isButtonLocked = false }, 3000)
    }

    /**
     * Gate before any download. It requires the saved launcher key, asks the server whether the
     * key is subscribed for this folder, and then either downloads or shows the subscription
     * dialog.
     */
    fun sendAndroidIdToServerAndMaybeDownload(folderName: String) {
        lifecycleScope.launch {
            try {
                // Without a stored key, a toast is shown and nothing is requested.
                val key = getLauncherKey()
                if (key.isNullOrBlank()) {
                    NeizzirToast.show(requireContext(), "Сначала активируйте ключ в лаунчере", Toast.LENGTH_LONG)
                    return@launch
                }

                // Читаем channel_id из settings.cfg (если нет — пустая строка)
                val channelId = readSettingsConfig(folderName)?.first ?: ""

                val result = SborksApi.checkSubscription(folderName, key, channelId)
                // The request may outlive the view. Without a view, the dialogs and the download
                // are skipped.
                if (view == null) return@launch

                // A missing field counts as not subscribed, and a missing link counts as an empty
                // string.
                val isSubscribed = result.optBoolean("is_subscribed", false)
                val telegramLink = result.optString("telegram_link")

                // The dialog is created before the download starts, so the download's progress and
                // finally block can reach downloadUi.
                if (isSubscribed) {
                    showDownloadDialog()
                    startFolderDownload(folderName)
                } else if (telegramLink.isNotEmpty()) {
                    Dialogs.showSubscriptionDialog(requireContext(), telegramLink)
                } else {
                    NeizzirToast.show(context, "Ссылка на канал не найдена", Toast.LENGTH_SHORT)
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any network or parse failure ends here. The progress text is touched only while
                // the view exists.
                context?.let { NeizzirToast.show(it, "Включите VPN или Интернет", Toast.LENGTH_LONG) }
                if (view != null) {
                    progressText.text = "Ошибка получения списка папок"
                }
            }
        }
    }

    /**
     * Each call replaces downloadUi with a new dialog. Cancel stops the running download job and
     * closes the dialog.
     */
    private fun showDownloadDialog() {
        downloadUi = Dialogs.createDownloadDialog(requireContext())
        // Cancelling the job makes the download's finally block delete sborks2 and reset state.
        downloadUi.cancelButton.setOnClickListener {
            downloadJob?.cancel()
            downloadUi.dialog.dismiss()
        }
        downloadUi.dialog.show()
    }

    /**
     * Staging directory for downloads, created on demand. It throws IOException when external
     * storage is unavailable or the directory cannot be made.
     */
    private fun getSborks2Dir(): File =
        File(
            FileUtils.externalFilesParent(requireContext())
                ?: throw IOException("Папка загрузки недоступна"),
            "sborks2"
        ).apply {
            // An existing directory passes. mkdirs runs only when the path is not a directory yet.
            if (!isDirectory && !mkdirs()) throw IOException("Не удалось создать папку загрузки")
        }

    /** Скачивает файлы сборки в sborks2, затем переносит сборку в sborks. */
    fun startFolderDownload(folderName: String) {
        // Single-download guard. A second call returns at once, even for another folder.
        if (isDownloading) return
        isDownloading = true

        // Both handles are taken before launching. The application context outlives the view, so
        // the toast and cleanup in finally still work after the view is gone.
        val mainScope = viewLifecycleOwner.lifecycleScope
        val appContext = requireContext().applicationContext

        downloadJob = mainScope.launch {
            var statusText = ""

            try {
                // Counters restart for each run, and totalFiles and totalSize are set from the
                // file list below.
                downloadedFiles = 0
                downloadedSize = 0L

                adapter.updateDownloadState(folderName, true, 0, "Подготовка...")

                val filesJson = SborksApi.listFilesInFolder(folderName)
                totalFiles = filesJson.length()
                // An empty listing is treated as an error, so a folder with no files is never
                // moved or installed.
                if (totalFiles == 0) throw IOException("Список файлов сборки пуст")

                val sborks2 = getSborks2Dir()
                // The name becomes a directory under sborks2 and sborks. Blank names, "." and
                // "..", and names containing separators or ':' are rejected before any path is
                // built.
                if (folderName.isBlank() || folderName in listOf(".", "..") || folderName.any { it == '/' || it == '\\' || it == ':' }) {
                    throw IOException("Недопустимое имя сборки")
                }
                val sborkSource = File(sborks2, folderName)
                val seenTargets = mutableSetOf<String>()
                val entries = mutableListOf<Triple<String, File, Long>>()
                for (i in 0 until totalFiles) {
                    val fileInfo = filesJson.getJSONObject(i)
                    // Backslashes are normalized first, so the checks below also cover paths
                    // written with backslashes.
                    val fileName = fileInfo.getString("file_name").replace('\\', '/')
                    val fileSize = fileInfo.getLong("size")
                    // Zero or negative sizes are rejected, so every file is expected to have
                    // content.
                    if (fileSize <= 0) throw IOException("На сервере пустой файл: $fileName")
                    // Each entry must sit under the folder's own directory. With folderName
                    // "Pack", "Pack/a.txd" passes and "Other/a.txd" fails.
                    if (!fileName.startsWith("$folderName/") || ':' in fileName) {
                        throw IOException("Некорректный путь в сборке: $fileName")
                    }
                    // Empty, "." and ".." segments are rejected. For example, "Pack//a" and
                    // "Pack/../a" both throw.
                    if (fileName.split('/').any { it.isBlank() || it == "." || it == ".." }) {
                        throw IOException("Некорректный путь в сборке: $fileName")
                    }
                    // Duplicates are compared in lower case. "Pack/A.txd" followed by "Pack/a.txd"
                    // throws, so two entries cannot map to one file on a case-insensitive
                    // filesystem.
                    if (!seenTargets.add(fileName.lowercase())) {
                        throw IOException("Некорректный путь в сборке: $fileName")
                    }
                    entries += Triple(fileName, File(sborks2, fileName), fileSize)
                }
                // addExact throws ArithmeticException on Long overflow. That is an Exception, so
                // it ends in the error toast.
                totalSize = entries.fold(0L) { total, entry -> Math.addExact(total, entry.third) }

                // Clears any old copy in the staging folder before writing, so files from an
                // earlier run cannot mix in.
                withContext(Dispatchers.IO) {
                    FileUtils.deleteFolder(sborkSource)
                }

                for ((fileName, outFile, fileSize) in entries) {
                    // Checks for cancellation between files, so the cancel button stops the loop
                    // before the next request.
                    coroutineContext.ensureActive()
                    // The progress updates the row and the download dialog on the view scope.
                    SborksApi.downloadFileTo(fileName, outFile, fileSize, FolderDownloadProgress(this@NeizzirSborksFragment, mainScope, folderName))
                    downloadedFiles++
                }

                coroutineContext.ensureActive()
                // Only the listed entries are moved from staging into sborks/<folder>, and then
                // the result is installed.
                val dest = File(sborksDir, folderName)
                withContext(Dispatchers.IO) {
                    FileUtils.moveEntries(entries, sborkSource, dest)
                }
                // installFolder shows its own dialog and runs the install in a separate coroutine.
                installFolder(dest)

                statusText = ""
                // The download count is reported last and is best-effort. A failure here does not
                // affect the install.
                try {
                    SborksApi.addDownload(folderName, DeviceIdentity.current(appContext).orEmpty())
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {}

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Validation, network and IO errors all end in one toast carrying the exception
                // message.
                NeizzirToast.show(appContext, "Ошибка загрузки: ${e.message}", Toast.LENGTH_LONG)
            } finally {
                // Cleanup runs even when the job was cancelled, because NonCancellable lets this
                // suspend call complete.
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { FileUtils.deleteSborks2(appContext) {} }
                }
                // State is reset after cleanup, so a new download cannot start while sborks2 is
                // still being deleted.
                isDownloading = false
                downloadJob = null
                adapter.updateDownloadState(folderName, false, 0, statusText)
                if (::downloadUi.isInitialized) downloadUi.dialog.dismiss()
            }
        }
    }

    /**
     * Shows a blocking progress dialog built in code, then installs the folder on IO and opens
     * NEIZZIR on success.
     */
    private fun installFolder(sourceFolder: File) {
        val progressDialog = Dialog(requireContext()).apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // Dimensions are given in dp and converted with the screen density. For example, 24 dp at
        // density 2.0 gives 48 px of padding.
        val density = progressDialog.context.resources.displayMetrics.density
        val paddingPx = (24 * density).toInt()

        val dialogContent = LinearLayout(progressDialog.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1A1A1F"))
                cornerRadius = 20 * density
                setStroke(density.toInt().coerceAtLeast(1), Color.parseColor("#2D2D35"))
            }
            gravity = Gravity.CENTER
        }

        val progressSpinner = ProgressBar(progressDialog.context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#00E5CC"))
        }
        dialogContent.addView(progressSpinner)

        val progressMessage = TextView(progressDialog.context).apply {
            text = "Установка сборки..."
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, (12 * density).toInt(), 0, 0)
        }
        dialogContent.addView(progressMessage)

        // The content view is set after requestWindowFeature, which has to be called first.
        progressDialog.setContentView(dialogContent)
        progressDialog.setCancelable(false)
        progressDialog.show()

        // Checked before installing. When this directory is null, the dialog closes and an error
        // toast is shown.
        val destinationDir = requireContext().getExternalFilesDir(null)

        if (destinationDir == null) {
            progressDialog.dismiss()
            NeizzirToast.show(requireContext(), "Ошибка: Целевая папка недоступна", Toast.LENGTH_SHORT)
            return
        }

        // The dialog cannot be cancelled, and finally always dismisses it.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // NonCancellable lets the install finish even if the view is destroyed mid-copy.
                withContext(Dispatchers.IO + NonCancellable) {
                    FileUtils.installSborka(this@NeizzirSborksFragment, sourceFolder)
                }

                NeizzirToast.show(requireContext(), "Сборка ${sourceFolder.name} установлена", Toast.LENGTH_SHORT)

                // After a successful install the NEIZZIR activity is opened.
                val intent = Intent(requireContext(), NEIZZIR::class.java)
                startActivity(intent)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Install errors are reported with their message, and the dialog still closes in
                // finally.
                NeizzirToast.show(requireContext(), "Ошибка установки: ${e.message}", Toast.LENGTH_LONG)
            } finally {
                progressDialog.dismiss()
            }
        }
    }
//endregion

    //region Utilities
    private fun readSettingsConfig(folderPath: String): Pair<String, String>? {
        // Downloaded builds live in sborks/<folder>, as the download moves them there.
        val configFile = File(sborksDir, "$folderPath/NEIZZIR/settings.cfg")

        // Reads <folder>/NEIZZIR/settings.cfg under sborksDir. A folder that has not been
        // downloaded has no config, so the result is null.
        if (!configFile.exists()) return null

        var channelId: String? = null
        var telegramLink: String? = null

        // Each line is split at the first "=", and both sides are trimmed. Lines without "=" and
        // unknown keys are ignored, and a repeated key keeps its last value.
        configFile.forEachLine { line ->
            val parts = line.split("=", limit = 2)
            if (parts.size == 2) {
                when (parts[0].trim()) {
                    "channel_id" -> channelId = parts[1].trim()
                    "telegram_link" -> telegramLink = parts[1].trim()
                }
            }
        }

        // Returns the pair only when both values are non-empty. The first element is channel_id
        // and the second is the link.
        return if (!channelId.isNullOrEmpty() && !telegramLink.isNullOrEmpty()) {
            Pair(channelId!!, telegramLink!!)
        } else null
    }

    /**
     * Deletes the sborks2 staging folder. The callback closes the download dialog when one exists.
     */
    private fun deleteTempSborks() = FileUtils.deleteSborks2(requireContext()) {
        if (::downloadUi.isInitialized) {
            downloadUi.dialog.dismiss()
        }
    }

    /**
     * Builds a share text from the folder name, percent-encoded except for brackets and
     * parentheses, and opens the system chooser.
     */
    private fun shareFolderLink(folderName: String) {
        val encodedFolder = Uri.encode(folderName, "[]()")
        val shareUrl = "https://cdn.sborki.example/api/open/$encodedFolder"

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Сборка $folderName")
            putExtra(Intent.EXTRA_TEXT, shareUrl)
        }
        startActivity(Intent.createChooser(shareIntent, "Поделиться сборкой"))
    }

    /**
     * The launcher key saved under "key"; null when it was never activated. Mode 0 is
     * MODE_PRIVATE.
     */
    private fun getLauncherKey(): String? =
        requireContext().getSharedPreferences("MyPreferences", 0).getString("key", null)

    /**
     * Reloads the list after a change such as a delete. Unlike fetchFolders it shows no loading
     * view, has no retry without stats, and keeps the scroll position.
     */
    private fun refreshData() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The date state is reset first, so the loader started below works from the new
                // list.
                resetCreatedDatesState()
                val json = SborksApi.listFolders()
                val baseList = parseFolders(json)

                val folderNames = baseList.map { it.folderName }
                // As in fetchFolders, a stats failure gives an empty map, and the following check
                // rethrows cancellation.
                val stats = runCatching { SborksApi.batchStats(folderNames) }.getOrElse { emptyMap() }
                coroutineContext.ensureActive()

                allFolders = if (stats.isNotEmpty()) {
                    baseList.map { f ->
                        stats[f.folderName]?.let { (likes, downloads, isNew) ->
                            f.copy(downloadCount = downloads, likeCount = likes, isNew = isNew)
                        } ?: f
                    }
                } else baseList

                // DATA_REFRESH keeps the first visible row at its offset after the diff is
                // applied.
                applyFilters(ListUpdateReason.DATA_REFRESH)
                if (currentSortType == SortType.NEWEST) {
                    loadDatesInBackground()
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the previous list stays on screen and only a short toast appears.
                context?.let { NeizzirToast.show(it, "Ошибка обновления списка", Toast.LENGTH_SHORT) }
            }
        }
    }
//endregion

    //region Dates Cache System
    private fun clearDateCache() {
        createdDatesCache.clear()
    }

    /**
     * Cancels the loader before clearing, so a running job cannot write dates for the old list
     * into the emptied map.
     */
    private fun resetCreatedDatesState() {
        createdDatesJob?.cancel()
        createdDatesJob = null
        clearDateCache()
    }

    /**
     * Returns the first visible row's folder name and its top in pixels, or null when nothing is
     * laid out.
     */
    private fun captureScrollAnchor(): ScrollAnchor? {
        val lm = list.layoutManager as? LinearLayoutManager ?: return null
        val pos = lm.findFirstVisibleItemPosition()
        if (pos == RecyclerView.NO_POSITION) return null

        // A row can be reported visible while its view is not attached yet. In that case there is
        // no offset and no anchor.
        val view = lm.findViewByPosition(pos)
        val top = view?.top ?: return null
        val itemId = adapter.currentList.getOrNull(pos)?.folderName ?: return null
        return ScrollAnchor(itemId, top)
    }

    /**
     * Finds the anchored folder by name in the new list. For example, an anchor ("X", -30) whose
     * row moved from index 4 to 7 scrolls to 7 with offset -30 px.
     */
    private fun restoreScrollAnchor(anchor: ScrollAnchor?) {
        anchor ?: return
        val lm = list.layoutManager as? LinearLayoutManager ?: return
        // indexOfFirst returns -1 when the folder is gone, which equals NO_POSITION, so the
        // position is left as is.
        val index = adapter.currentList.indexOfFirst { it.folderName == anchor.folderName }
        if (index != RecyclerView.NO_POSITION) {
            lm.scrollToPositionWithOffset(index, anchor.topOffset)
        }
    }

    /**
     * Runs the server call on the IO dispatcher. Its exceptions propagate to the caller.
     */
    private suspend fun fetchCreatedDateFromServer(folderName: String): String? =
        withContext(Dispatchers.IO) {
            SborksApi.fetchCreatedDate(folderName)
        }

    /**
     * Resolves a creation date in order: the server value parsed as full date and time, then as
     * date only, then the folder's update date through parseDate.
     */
    private suspend fun getFolderCreatedDate(folderName: String, fallbackUpdateDate: String): Date? =
        withContext(Dispatchers.IO) {
            val serverDateStr = fetchCreatedDateFromServer(folderName)

            // A null from the server goes straight to the update-date fallback.
            if (serverDateStr != null) {
                try {
                    val fmtFull = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).apply { isLenient = false }
                    return@withContext fmtFull.parse(serverDateStr)
                } catch (_: Exception) {
                    // A server value without a time parses with the date-only pattern.
                    try {
                        val fmtDateOnly = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { isLenient = false }
                        return@withContext fmtDateOnly.parse(serverDateStr)
                    } catch (_: Exception) {}
                }
            }

            // Null here means no date could be found. The caller then leaves the folder out of the
            // cache.
            parseDate(fallbackUpdateDate)
        }

    /**
     * Fetches missing creation dates one folder at a time, then re-applies the filters once with
     * BACKGROUND_DATES_READY.
     */
    private fun loadDatesInBackground() {
        // At most one loader runs. A call while one is active returns, and the active job re-sorts
        // when it finishes.
        if (createdDatesJob?.isActive == true) return

        val folders = allFolders
        // Works on snapshots, so folders loaded later are not added mid-run. The next call picks
        // up whatever is still missing.
        val dateSnapshot = createdDatesCache.toMap()
        val hasAllDates = folders.all { dateSnapshot.containsKey(it.folderName) }
        if (hasAllDates) return

        val job = viewLifecycleOwner.lifecycleScope.launch {
            for (folder in folders) {
                // Folders that already had a date when the job started are skipped, without
                // another request.
                if (dateSnapshot.containsKey(folder.folderName)) continue
                // Folders with no resolvable date stay out of the cache. The next call requests
                // them again.
                val date = getFolderCreatedDate(folder.folderName, folder.updateDate) ?: continue
                createdDatesCache[folder.folderName] = date
            }
            // Runs once after the whole loop, so the list re-sorts a single time and keeps the
            // scroll anchor.
            applyFilters(ListUpdateReason.BACKGROUND_DATES_READY)
        }
        createdDatesJob = job
        // Clears the field only if it still holds this job. A newer job stored after a reset is
        // not overwritten.
        job.invokeOnCompletion {
            if (createdDatesJob === job) {
                createdDatesJob = null
            }
        }
    }

    /**
     * A concurrent loader that resolves missing dates in batches of 10, with at most 5 requests at
     * once. It re-sorts after each batch.
     */
    private fun loadDatesInBackgroundLegacy() {
        viewLifecycleOwner.lifecycleScope.launch {
            val foldersToLoad = allFolders.filter { !createdDatesCache.containsKey(it.folderName) }
            if (foldersToLoad.isEmpty()) return@launch

            // The semaphore limits a batch to 5 running requests. For example, 23 folders give
            // batches of 10, 10 and 3, and three re-sorts.
            val sem = Semaphore(5)
            // awaitAll waits for the whole batch before the list is re-sorted and the next batch
            // starts.
            foldersToLoad.chunked(10).forEach { batch ->
                batch.map { folder ->
                    async(Dispatchers.IO) {
                        sem.withPermit {
                            getFolderCreatedDate(folder.folderName, folder.updateDate)?.let {
                                createdDatesCache[folder.folderName] = it
                            }
                        }
                    }
                }.awaitAll()

                // applyFilters touches views, so it is switched back to the main dispatcher.
                withContext(Dispatchers.Main) {
                    applyFilters(ListUpdateReason.BACKGROUND_DATES_READY)
                }
            }
        }
    }
//endregion

    override fun onDestroyView() {
        // The view scope is cancelled anyway. Clearing the reference keeps a stale job from
        // blocking loadDatesInBackground when a new view is created.
        createdDatesJob?.cancel()
        createdDatesJob = null
        super.onDestroyView()
    }
}
