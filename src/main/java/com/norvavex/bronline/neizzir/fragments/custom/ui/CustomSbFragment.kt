/*
 * Hosts a customisation screen that groups content tabs into six categories, each with a row of
 * subcategory chips, and shows the selected tab in one shared RecyclerView. A category card or
 * chip click ends up in loadTab. loadTab cancels any earlier load, clears the shared views and
 * starts the tab's source: a remote index turned into RemoteCustomItem lists, an id list from a
 * manager with a logo cache folder, a downloaded settings folder, or a local screen. Picking an
 * item downloads its files under a per-app Custom root, then hands that folder to an installer on
 * a background dispatcher, with a progress dialog and a result toast. The chosen category and chip
 * are kept in shared preferences across pauses. A request id guards against late async results
 * landing on a tab that has since been replaced.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.ui.MenuFragment
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.adapters.AccessoriesAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.AnimationsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.BloodAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.ButtonsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.FoliageAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.FontsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.GunPuckAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.GunSoundsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.HitSoundsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.MapColorsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.ModelsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.ModulesAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.ScopesAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.SkinsAdapter
import com.norvavex.bronline.neizzir.fragments.custom.manager.AccessoriesManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.FoliageManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.GunPackManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.ModelsManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.ModulesManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.SkinPackManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.SkySettingsManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.TCPSettingsManager
import com.norvavex.bronline.neizzir.fragments.custom.map.MapRecolorer
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCustomizationController
import com.norvavex.bronline.neizzir.fragments.custom.util.ColorPickerStyle
import com.norvavex.bronline.neizzir.fragments.custom.util.CustomStockDialog
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.fragments.custom.util.ProgressDialogHelper
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import com.norvavex.bronline.neizzir.fragments.custom.util.TabContentLoader
import com.norvavex.bronline.neizzir.fragments.sborks.NeizzirSborksFragment
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.card.MaterialCardView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yuku.ambilwarna.AmbilWarnaDialog

/**
 * Also acts as the TabContentLoader.ProgressHolder, so tabLoader can toggle the spinner through
 * showProgress.
 */
class CustomSbFragment : Fragment(), TabContentLoader.ProgressHolder {

    // Views
    private lateinit var contentRecyclerView: RecyclerView
    /**
     * Spinner shown in place of contentRecyclerView; onResume also reads its visibility to tell
     * whether a load was cut off.
     */
    private lateinit var loadingContainer: LinearLayout
    /**
     * Hidden by clearAllTabs on every tab switch.
     */
    private lateinit var skySettingsLayout: LinearLayout
    /**
     * Rebuilt from scratch by buildSubcategories: one chip per subcategory, plus an optional
     * stock-reset button.
     */
    private lateinit var subcategoriesContainer: LinearLayout

    /**
     * Built when the fragment is constructed, before any view exists. It restores its state in
     * onCreate, gets the RecyclerView in onViewCreated and lets go of its views in onDestroyView.
     */
    private val soundController = SoundCustomizationController(this)

    // Category buttons
    private lateinit var catWeapon: MaterialCardView
    /**
     * Each category card is wired to selectCategory and restyled by updateCategoryUI.
     */
    private lateinit var catSounds: MaterialCardView
    private lateinit var catVisual: MaterialCardView
    private lateinit var catWorld: MaterialCardView
    private lateinit var catCharacter: MaterialCardView
    private lateinit var catUtils: MaterialCardView

    // Helpers
    private lateinit var tabLoader: TabContentLoader
    private lateinit var packManager: GunPackManager
    private lateinit var modelsManager: ModelsManager
    private lateinit var modulesManager: ModulesManager
    /**
     * Internal rather than private, so other code in the module can reach it.
     */
    internal lateinit var foliageManager: FoliageManager
    private lateinit var skinManager: SkinPackManager
    private lateinit var accessoriesManager: AccessoriesManager
    /**
     * Internal, like foliageManager, and created with the other helpers in initManagers.
     */
    internal lateinit var settingsRepo: SettingsRepository
    private lateinit var btxToolController: BtxArchiveToolController



    // Data
    private var currentCategory = Category.WEAPON
    /**
     * The default is the first WEAPON chip name, matching the default currentCategory. This field
     * holds the chip name, which for some tabs differs from the key passed to loadTab.
     */
    private var currentSubcategory: String = "Прицелы"
    /**
     * Loaded in onViewCreated; if it is null, active chips simply use that typeface value.
     */
    private var boldFont: Typeface? = null

    /**
     * Filled lazily by getCustomRootDir, so reading it directly before that call would throw.
     */
    private lateinit var customRootDir: File
    /**
     * Folder name under the Custom root. It is shared by the recolorer and by the map tab's
     * listing of colour sets, so both look in the same place.
     */
    private val MAP_BASE = "radarmap"
    /**
     * Lazy, so the recolorer is only built the first time a map colour is picked.
     */
    private val mapRecolorer by lazy { MapRecolorer(MAP_BASE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sound state is restored here because the controller outlives the view, and onCreate runs
        // before any view is made.
        soundController.restore(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written into outState before super, so it goes into the same bundle that onCreate
        // receives later.
        soundController.save(outState)
        super.onSaveInstanceState(outState)
    }
    
    override fun onDestroyView() {
        // The id is bumped before anything is cancelled, so any fetch callback that still arrives
        // sees a stale id and does nothing.
        remoteItemsRequestId++
        remoteItemsJob?.cancel()
        // Runs before the adapter is cleared and the view is dropped, so no download callback from
        // tabLoader should touch the destroyed views.
        tabLoader.cancel()
        soundController.destroyView()
        // Dropping the adapter releases its item views together with the destroyed view tree.
        contentRecyclerView.adapter = null
        super.onDestroyView()
    }

    /**
     * The coroutine that turns a fetched index into items; it is cancelled and replaced on each
     * new remote load.
     */
    private var remoteItemsJob: Job? = null
    /**
     * A token for remote loads. loadRemoteTab captures it, and loadTab or onDestroyView increments
     * it. For example, a load started under id 4 whose index arrives after a tab switch has made
     * the id 5 is dropped.
     */
    private var remoteItemsRequestId = 0
    /**
     * Set by onPause so the next onResume may reload a tab that was cut off. It is cleared
     * whenever a fresh view runs its own load.
     */
    private var resumeReload = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.neizzir2_fragment_custom_sb, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Used for active category and chip labels.
        boldFont = ResourcesCompat.getFont(requireContext(), R.font.montserrat_extra_bold)

        // The managers must exist before initViews and loadSavedState, because the first tab load
        // uses tabLoader and the managers.
        initManagers()
        initViews(view)
        // Called after initViews, because the controller needs the RecyclerView that initViews
        // sets up.
        soundController.attach(contentRecyclerView)

        setupCategories()
        setupBottomNavigation(view)

        // The view's own loadSavedState already starts a tab load, so a resume flag left over from
        // an earlier pause must not trigger a second one.
        resumeReload = false
        loadSavedState()
    }

    /**
     * Stops playback, downloads and item parsing, then persists the current selection so it can be
     * restored.
     */
    override fun onPause() {
        super.onPause()
        soundController.onPause()
        tabLoader.cancel()
        remoteItemsJob?.cancel()
        btxToolController.onPause()
        saveState()
        resumeReload = true
    }

    override fun onResume() {
        super.onResume()
        // Only a resume that follows a pause of this same view may reload.
        if (!resumeReload) return
        resumeReload = false
        // Only a tab whose load onPause cancelled still shows the spinner; that tab is loaded again.
        if (!loadingContainer.isVisible) return
        // Matches the saved chip name against the current category's list and runs that chip's
        // action, which goes back through loadTab.
        categorySubcategories[currentCategory]?.find { it.name == currentSubcategory }?.action?.invoke()
    }

    // ─── Init ─────────────────────────────────────────────────────────────────

    private fun initManagers() {
        // tabLoader gets this fragment as its ProgressHolder, plus the shared network router, so
        // it can fetch files and drive the spinner.
        tabLoader = TabContentLoader(this, NetworkRuntime.router)
        packManager = GunPackManager(requireContext())
        modelsManager = ModelsManager(requireContext())
        modulesManager = ModulesManager(requireContext(), NetworkRuntime.apiClient)
        foliageManager = FoliageManager(requireContext())
        // Unlike its siblings, this manager takes the fragment itself rather than a Context.
        skinManager = SkinPackManager(this)
        accessoriesManager = AccessoriesManager(requireContext())
        settingsRepo = SettingsRepository(requireContext())
        btxToolController = BtxArchiveToolController(this)
    }

    private fun initViews(view: View) {
        contentRecyclerView = view.findViewById(R.id.neizzir2_contentRecyclerView)
        // A fixed size, no item animator and a cache of 8 views suit adapters that are swapped
        // whole on every tab change.
        contentRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        contentRecyclerView.setHasFixedSize(true)
        contentRecyclerView.itemAnimator = null
        contentRecyclerView.setItemViewCacheSize(8)
        loadingContainer = view.findViewById(R.id.neizzir20_loading_container)
        skySettingsLayout = view.findViewById(R.id.neizzir2_skySettingsLayout)
        subcategoriesContainer = view.findViewById(R.id.neizzir20_subcategories_container)

        catWeapon = view.findViewById(R.id.neizzir20_cat_weapon)
        catSounds = view.findViewById(R.id.neizzir20_cat_sounds)
        catVisual = view.findViewById(R.id.neizzir20_cat_visual)
        catWorld = view.findViewById(R.id.neizzir20_cat_world)
        catCharacter = view.findViewById(R.id.neizzir20_cat_character)
        catUtils = view.findViewById(R.id.neizzir20_cat_utils)
    }

    // ─── Categories ───────────────────────────────────────────────────────────

    private enum class Category { WEAPON, SOUNDS, VISUAL, WORLD, CHARACTER, UTILS }

    /**
     * name is the chip label and the key that is saved in preferences; action usually calls
     * loadTab with a separate tab key.
     */
    private data class SubCategory(val name: String, val icon: Int, val action: () -> Unit)

    /**
     * Icon shown beside each category card's label; updateCategoryUI tints it to the label colour.
     */
    private val categoryIcons = mapOf(
        Category.WEAPON to R.drawable.neizzir_ic_gun,
        Category.SOUNDS to R.drawable.neizzir19_ic_volume,
        Category.VISUAL to R.drawable.neizzir19_ic_palette,
        Category.WORLD to R.drawable.neizzir_ic_world,
        Category.CHARACTER to R.drawable.neizzir20_ic_user_simple,
        Category.UTILS to R.drawable.neizzir_ic_wrench
    )

    /**
     * The order inside each list matters: the first entry is the tab opened when a category is
     * picked, or when no subcategory was saved. For example, SOUNDS opens the "Попадания" chip,
     * which runs loadTab("Звуки попадания").
     */
    private val categorySubcategories = mapOf(
        Category.WEAPON to listOf(
            SubCategory("Прицелы", R.drawable.neizzir19_ic_target) { loadTab("Прицелы") },
            SubCategory("GunPack", R.drawable.neizzir_ic_gun) { loadTab("GunPack") }
        ),
        Category.SOUNDS to listOf(
            SubCategory("Попадания", R.drawable.neizzir19_ic_target) { loadTab("Звуки попадания") },
            SubCategory("Стрельба", R.drawable.neizzir_ic_gun) { loadTab("Звуки стрельбы") }
        ),
        Category.VISUAL to listOf(
            SubCategory("Кровь", R.drawable.neizzir_ic_drop) { loadTab("Кровь") },
            SubCategory("Кнопки", R.drawable.neizzir_ic_buttons) { loadTab("Кнопки") },
            SubCategory("Шрифты", R.drawable.neizzir_ic_font) { loadTab("Шрифты") }
        ),
        Category.WORLD to listOf(
            SubCategory("Небо", R.drawable.neizzir19_ic_sky) { loadTab("Небо") },
            SubCategory("Листва", R.drawable.neizzir_ic_leaf) { loadTab("Листва") },
            SubCategory("Карта", R.drawable.neizzir_ic_map) { loadTab("Покрасить карту") },
            SubCategory("TCP", R.drawable.neizzir19_ic_sun) { loadTab("TCP") },
            SubCategory("Models", R.drawable.neizzir_ic_cube) { loadTab("Models") }
        ),
        Category.CHARACTER to listOf(
            SubCategory("Скины", R.drawable.neizzir20_ic_user_simple) { loadTab("Скины") },
            SubCategory("Аксессуары", R.drawable.neizzir_ic_glasses) { loadTab("Аксессуары") },
            SubCategory("Анимации", R.drawable.neizzir19_ic_run) { loadTab("Анимации") }
        ),
        Category.UTILS to listOf(
            SubCategory("Модули", R.drawable.neizzir_ic_module) { loadTab("Модули") },
            SubCategory("BTX", R.drawable.neizzir_ic_image) { loadTab("BTX") }
        )
    )

    /**
     * Every card leads to selectCategory, which ignores a click on the category that is already
     * active.
     */
    private fun setupCategories() {
        catWeapon.setOnClickListener { selectCategory(Category.WEAPON) }
        catSounds.setOnClickListener { selectCategory(Category.SOUNDS) }
        catVisual.setOnClickListener { selectCategory(Category.VISUAL) }
        catWorld.setOnClickListener { selectCategory(Category.WORLD) }
        catCharacter.setOnClickListener { selectCategory(Category.CHARACTER) }
        catUtils.setOnClickListener { selectCategory(Category.UTILS) }
    }

    private fun selectCategory(category: Category) {
        // Clicking the active category does nothing, so it never reloads the open tab.
        if (currentCategory == category) return

        currentCategory = category
        // Clearing the subcategory first makes the first pass of buildSubcategories highlight the
        // first chip through its empty-name fallback.
        currentSubcategory = ""
        updateCategoryUI()
        buildSubcategories()

        // Автоматически загружаем первый таб категории
        categorySubcategories[category]?.firstOrNull()?.let { firstSub ->
            currentSubcategory = firstSub.name
            // Built a second time now that the real name is set. This pass also adds the
            // stock-reset button, whose lookup needs a non-empty name.
            buildSubcategories()
            firstSub.action()
        }
    }

    private fun updateCategoryUI() {
        // Pairs each card with its category so every card can be restyled in one pass.
        val categories = listOf(
            catWeapon to Category.WEAPON,
            catSounds to Category.SOUNDS,
            catVisual to Category.VISUAL,
            catWorld to Category.WORLD,
            catCharacter to Category.CHARACTER,
            catUtils to Category.UTILS
        )

        categories.forEach { (card, cat) ->
            val isActive = cat == currentCategory

            // The active card gets the accent fill; inactive cards get the dark fill plus a 1dp
            // outline.
            card.setCardBackgroundColor(
                Color.parseColor(if (isActive) "#00E5CC" else "#1A1A1F")
            )
            // Active cards have no outline at all. The stroke colour below is set either way, so
            // it only shows on inactive cards.
            card.strokeWidth = if (isActive) 0 else dpToPx(1)
            card.strokeColor = Color.parseColor("#2D2D35")

            (card.getChildAt(0) as? android.widget.TextView)?.let { tv ->
                val textColor = Color.parseColor(if (isActive) "#0A0A0F" else "#808080")
                // Only a card whose first child is a TextView gets text, icon and font changes;
                // any other card only has its fill and stroke updated.
                tv.setTextColor(textColor)

                // The icon takes the same colour as the text, so active and inactive states stay
                // consistent.
                categoryIcons[cat]?.let { setChipIcon(tv, it, 16, textColor) }

                if (isActive) tv.typeface = boldFont else tv.typeface = Typeface.DEFAULT
            }
        }
    }

    /**
     * Everything is rebuilt from the data each time instead of being restyled in place, so the
     * chips always match currentSubcategory.
     */
    private fun buildSubcategories() {
        subcategoriesContainer.removeAllViews()

        // A category with no entry in the map leaves the container empty.
        val subs = categorySubcategories[currentCategory] ?: return

        // A chip is active when its name matches, or when nothing is selected and it is the first
        // chip. With an empty name in WEAPON, "Прицелы" is highlighted.
        subs.forEach { sub ->
            val isActive = sub.name == currentSubcategory || (currentSubcategory.isEmpty() && sub == subs.first())
            val chip = createSubcategoryChip(sub, isActive)
            subcategoriesContainer.addView(chip)
        }

        // The reset button appears only when CustomStockDialog has an entry for the current chip
        // name, so it depends on the chip label, not on the loadTab key.
        CustomStockDialog.categories[currentSubcategory]?.let { info ->
            val btn = android.widget.TextView(requireContext()).apply {
                text = "Сбросить на сток"
                setTextColor(Color.parseColor("#00E5CC"))
                gravity = android.view.Gravity.CENTER
                setPadding(dpToPx(12), 0, dpToPx(12), 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dpToPx(40)
                )
                setOnClickListener {
                    // The click hands the matched entry to CustomStockDialog, which shows the
                    // reset dialog for that subcategory.
                    CustomStockDialog.show(requireContext(), info)
                }
            }
            subcategoriesContainer.addView(btn)
        }
    }

    /**
     * Builds a pill-shaped chip in code: 32dp tall with a 16dp radius, so the ends are fully
     * round.
     */
    private fun createSubcategoryChip(sub: SubCategory, isActive: Boolean): MaterialCardView {
        return MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(32)
            ).apply { marginEnd = dpToPx(8) }
            radius = dpToPx(16).toFloat()
            cardElevation = 0f
            // The active fill uses the accent colour with a low alpha byte in the ARGB string;
            // inactive chips get a faint white fill and no outline.
            setCardBackgroundColor(Color.parseColor(if (isActive) "#1A00E5CC" else "#0DFFFFFF"))
            strokeWidth = if (isActive) dpToPx(1) else 0
            strokeColor = Color.parseColor("#00E5CC")

            val textColor = Color.parseColor(if (isActive) "#00E5CC" else "#808080")
            // The label sits inside the card with its icon as a start compound drawable, tinted
            // like the text.
            android.widget.TextView(context).apply {
                text = sub.name
                setTextColor(textColor)
                textSize = 12f
                gravity = android.view.Gravity.CENTER
                setPadding(dpToPx(12), 0, dpToPx(14), 0)
                typeface = if (isActive) boldFont else Typeface.DEFAULT
                setChipIcon(this, sub.icon, 14, textColor)
            }.also { addView(it) }

            // Unlike category clicks, a click on the chip that is already active runs its action
            // again and so reloads that tab. The rebuild replaces this chip view before the action
            // runs.
            setOnClickListener {
                currentSubcategory = sub.name
                buildSubcategories()
                sub.action()
            }
        }
    }

    // ─── Tab loader ───────────────────────────────────────────────────────────

    private fun loadTab(tabName: String) {
        // Every earlier load is cancelled, and the request id is moved on, before the views are
        // cleared. Callbacks from the previous tab are then dropped instead of filling the new
        // one.
        tabLoader.cancel()
        remoteItemsJob?.cancel()
        remoteItemsRequestId++
        clearAllTabs()
        // The spinner is shown first; each branch hides it when its data arrives, or at once for
        // local screens.
        showLoading(true)

        // Tab keys are matched exactly. A key missing here ends in the else branch with a toast.
        when (tabName) {
            "Прицелы" -> loadRemoteTab("scopes") { files ->
                loadScopes(files)
            }
            "Кровь" -> loadRemoteTab("blood") { files ->
                loadBlood(files)
            }
            "Звуки попадания" -> {
                // Sound tabs go through the sound controller. Its show call gets a lambda that
                // runs the same index load again, so the controller can ask for the list itself.
                soundController.show(SoundCategory.HIT) {
                    loadRemoteTab("sounds", ::loadHitSounds)
                }
                // The sound controller's own view replaces the spinner here. While it is visible,
                // showLoading keeps the list showing anyway.
                showLoading(false)
                // Once the index is parsed, loadHitSounds passes the adapter to the controller
                // instead of setting it on the RecyclerView.
                loadRemoteTab("sounds") { files ->
                    loadHitSounds(files)
                }
            }

            "Звуки стрельбы" -> {
                // Same pattern as the hit sounds tab, but with the "genrl" index and the GUN
                // category.
                soundController.show(SoundCategory.GUN) {
                    loadRemoteTab("genrl", ::loadGunSounds)
                }
                showLoading(false)
                loadRemoteTab("genrl") { files ->
                    loadGunSounds(files)
                }
            }
            "Кнопки" -> loadRemoteTab("buttons") { files ->
                loadButtons(files)
            }
            "Шрифты" -> loadRemoteTab("fonts") { files ->
                loadFonts(files)
            }
            "GunPack" -> {
                // Logos are cached in a per-tab folder under cacheDir. mkdirs is a no-op when the
                // folder already exists.
                val folder = File(requireContext().cacheDir, "gunpuck_logos").apply { mkdirs() }
                // The manager returns the pack ids, and the logos are expected in the cache
                // folder. This path skips the request-id check that loadRemoteTab uses.
                packManager.fetchPackList(folder) { ids ->
                    showLoading(false)
                    loadGunPack(ids, folder)
                }
            }
            "Скины" -> {
                // Skins, accessories, models and modules all follow the GunPack pattern, each with
                // its own manager and logo cache folder.
                val folder = File(requireContext().cacheDir, "skins_logos").apply { mkdirs() }
                skinManager.fetchSkinList(folder) { ids ->
                    showLoading(false)
                    loadSkins(ids, folder)
                }
            }
            "Аксессуары" -> {
                val folder = File(requireContext().cacheDir, "accessories_logos").apply { mkdirs() }
                accessoriesManager.fetchAccessoryList(folder) { ids ->
                    showLoading(false)
                    loadAccessories(ids, folder)
                }
            }
            "Models" -> {
                val folder = File(requireContext().cacheDir, "models_logos").apply { mkdirs() }
                modelsManager.fetchModelList(folder) { ids ->
                    showLoading(false)
                    loadModels(ids, folder)
                }
            }
            "Модули" -> {
                val folder = File(requireContext().cacheDir, "modules_logos").apply { mkdirs() }
                modulesManager.fetchModuleList(folder) { ids ->
                    showLoading(false)
                    loadModules(ids, folder)
                }
            }
            "Листва" -> {
                // Foliage and map colours need no network list, so the spinner is hidden at once.
                showLoading(false)
                loadFoliage()
            }

            "Покрасить карту" -> {
                showLoading(false)
                loadMapColors()
            }
            "Анимации" -> loadRemoteTab("anim") { files ->
                loadAnimations(files)
            }

            "TCP" -> {
                // The whole remote "tcp" folder is mirrored into Custom/tcp before the settings
                // screen opens.
                tabLoader.downloadFolder("tcp", getLocalFolder("tcp")) {
                    showLoading(false)
                    TCPSettingsManager(this).show()
                }
            }

            "Небо" -> {
                // Like TCP, but the "tcyc" folder feeds the sky settings screen.
                tabLoader.downloadFolder("tcyc", getLocalFolder("tcyc")) {
                    showLoading(false)
                    SkySettingsManager(this).show()
                }
            }

            "BTX" -> {
                showLoading(false)
                // The BTX tool draws into the shared RecyclerView; clearAllTabs clears it again on
                // the next switch.
                btxToolController.show(contentRecyclerView)
            }

            else -> {
                showLoading(false)
                // duration = 0 is passed straight to NeizzirToast, as in every other toast on this
                // screen.
                NeizzirToast.show(requireContext(), "Эта вкладка ещё не настроена", duration = 0)
            }
        }
    }

    /**
     * The sound controller takes precedence: while it reports visible, the list stays shown and
     * the spinner stays hidden, whatever was requested.
     */
    private fun showLoading(show: Boolean) {
        if (soundController.isVisible()) {
            loadingContainer.visibility = View.GONE
            contentRecyclerView.visibility = View.VISIBLE
            return
        }
        // Otherwise the spinner and the list are shown in turn, never both at once.
        loadingContainer.isVisible = show
        contentRecyclerView.isVisible = !show
    }

    /**
     * Any tab folder is a direct child of the Custom root, for example Custom/tcp.
     */
    private fun getLocalFolder(relativePath: String): File {
        return File(getCustomRootDir(), relativePath)
    }

    private fun getCustomRootDir(): File {
        // The root is worked out once per fragment instance and then reused.
        if (::customRootDir.isInitialized) return customRootDir
        // The parent of the app's external files directory is the app's own external data folder.
        // When external storage is unavailable, this falls back to internal filesDir, and in that
        // case Custom goes inside filesDir, not next to it.
        val externalRoot = requireContext().getExternalFilesDir(null)?.parentFile
            ?: requireContext().filesDir
        customRootDir = File(externalRoot, "Custom")
        return customRootDir
    }

    /**
     * Two-stage load: tabLoader fetches the remote index, then RemoteCustomItem.fromFiles parses
     * it on Dispatchers.Default, and the parsed list is handed to onLoaded on the main thread.
     */
    private fun loadRemoteTab(remotePath: String, onLoaded: (List<RemoteCustomItem>) -> Unit) {
        // Captured now and compared at each stage, so a result for a tab the user has already left
        // is dropped.
        val requestId = remoteItemsRequestId
        // The view check also drops results that arrive after onDestroyView.
        tabLoader.fetchIndex(remotePath) { files ->
            if (view == null || requestId != remoteItemsRequestId) return@fetchIndex
            // The spinner comes back on while the index is parsed. For sound tabs showLoading
            // keeps the list visible instead.
            showLoading(true)
            // Only one parse runs at a time, so a second index callback replaces the first job.
            remoteItemsJob?.cancel()
            remoteItemsJob = lifecycleScope.launch(Dispatchers.Default) {
                val items = RemoteCustomItem.fromFiles(remotePath, files)
                withContext(Dispatchers.Main) {
                    // Checked again after the background step, because the tab may have changed
                    // while the items were parsed.
                    if (view == null || requestId != remoteItemsRequestId) return@withContext
                    showLoading(false)
                    onLoaded(items)
                }
            }
        }
    }

    /**
     * Each item's files live at Custom/<remotePath>/<id>, the same folder the adapters get for
     * their localFolderFor checks.
     */
    private fun localFolderFor(item: RemoteCustomItem): File =
        File(getLocalFolder(item.remotePath), item.id)

    /**
     * Downloads every install path of an item with a determinate progress dialog, then passes the
     * item's local folder to onReady.
     */
    private fun installRemoteItem(
        item: RemoteCustomItem,
        title: String,
        message: String = "Загрузка файлов...",
        onReady: (File) -> Unit
    ) {
        val folder = localFolderFor(item)
        // The dialog maximum is the number of paths. With 3 paths the bar moves 1, 2, 3 as
        // tabLoader reports each finished file.
        val remotePaths = item.installPaths
        // An item with nothing to install shows a toast and opens no dialog.
        if (remotePaths.isEmpty()) {
            NeizzirToast.show(requireContext(), "Нет файлов для загрузки", duration = 0)
            return
        }

        val progressDialog = LauncherDialogHelper.createDeterminateProgressDialog(
            context = requireContext(),
            title = title,
            maxProgress = remotePaths.size
        )
        // The message is set after show, once the dialog exists on screen.
        progressDialog.show()
        progressDialog.setMessage(message)

        // onReady runs only when the download succeeded and the fragment is still attached. On
        // failure the dialog just closes here.
        tabLoader.downloadItem(
            item,
            onProgress = { done, _ -> progressDialog.setProgress(done) },
            onDone = { success ->
                progressDialog.dismiss()
                if (success && isAdded) onReady(folder)
            }
        )
    }

    // ─── Tab renderers ────────────────────────────────────────────────────────

    private fun loadScopes(items: List<RemoteCustomItem>) {
        // Each remote tab renderer has the same shape: an adapter over the parsed items that
        // installs a picked item through installRemoteItem and then a matching handler.
        contentRecyclerView.adapter = ScopesAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            onItemSelected = { item, _ ->
                installRemoteItem(
                    item,
                    "Загрузка прицела",
                    onReady = ::handleScopeSelection
                )
            }
        )
    }

    private fun loadBlood(items: List<RemoteCustomItem>) {
        // Unlike the other remote tabs, blood turns on the adapter's preview button.
        contentRecyclerView.adapter = BloodAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            onItemSelected = { item, _ ->
                installRemoteItem(
                    item,
                    "Загрузка крови",
                    onReady = ::handleBloodSelection
                )
            }
        ).apply { setPreviewButtonVisibility(true) }
    }

    private fun loadHitSounds(items: List<RemoteCustomItem>) {
        // The adapter shares the controller's preview player and goes to the controller rather
        // than to contentRecyclerView.
        val adapter = HitSoundsAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            preview = soundController.preview,
            onItemSelected = { item, _ ->
                installRemoteItem(item, "Загрузка звуков", onReady = ::handleSoundSelection)
            }
        )
        // The controller decides where and when the adapter is shown for the HIT category.
        soundController.setRemote(SoundCategory.HIT, adapter)
    }

    private fun loadGunSounds(items: List<RemoteCustomItem>) {
        val adapter = GunSoundsAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            preview = soundController.preview,
            onItemSelected = { item, _ ->
                installRemoteItem(item, "Загрузка звуков стрельбы", onReady = ::handleGunSoundSelection)
            }
        )
        // Same as hit sounds, for the GUN category.
        soundController.setRemote(SoundCategory.GUN, adapter)
    }

    private fun loadButtons(items: List<RemoteCustomItem>) {
        contentRecyclerView.adapter = ButtonsAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            onItemSelected = { item, _ ->
                installRemoteItem(
                    item,
                    "Загрузка кнопок",
                    onReady = ::handleButtonsSelection
                )
            }
        )
    }

    /**
     * Kept so a colour chosen in the picker can update the adapter already on screen. clearAllTabs
     * sets it back to null.
     */
    internal var foliageAdapter: FoliageAdapter? = null

    private fun loadFoliage() {
        // Starts from the colour stored in the manager, so the swatch matches the last install.
        val savedColor = foliageManager.selectedColor
        // The transparent option installs directly, while the coloured option first opens the
        // picker.
        foliageAdapter = FoliageAdapter(
            context = requireContext(),
            currentColor = savedColor,
            onInstallTransparent = { installTransparentFoliage() },
            onInstallColored = { showFoliageColorPicker() }
        )
        contentRecyclerView.adapter = foliageAdapter
    }

    private fun loadFonts(items: List<RemoteCustomItem>) {
        contentRecyclerView.adapter = FontsAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            onInstall = { item, _ ->
                installRemoteItem(
                    item,
                    "Загрузка шрифта",
                    onReady = ::installFont
                )
            }
        )
    }

    /**
     * Ids are treated as numbers: non-numeric entries are dropped and the rest are sorted
     * newest-first. ["3","10","x","007"] becomes ["10","7","3"]; leading zeros are lost and
     * duplicates are kept.
     */
    private fun loadGunPack(ids: List<String>, folder: File) {
        val sortedIds = ids.mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .map { it.toString() }

        contentRecyclerView.adapter = GunPuckAdapter(
            items = sortedIds,
            logosDir = folder,
            onDownload = { gunKey ->
                packManager.downloadAndPack(gunKey, packManager.getLatestFileList())
            }
        )
    }

    private fun loadSkins(ids: List<String>, folder: File) {
        val sortedIds = ids.mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .map { it.toString() }

        contentRecyclerView.adapter = SkinsAdapter(
            items = sortedIds,
            logosDir = folder,
            onDownload = { skinId ->
                skinManager.downloadSkin(skinId)
            }
        )
    }

    private fun loadAccessories(ids: List<String>, folder: File) {
        val sortedIds = ids.mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .map { it.toString() }

        contentRecyclerView.adapter = AccessoriesAdapter(
            items = sortedIds,
            logosDir = folder,
            onDownload = { accId ->
                accessoriesManager.checkSubscriptionAndMaybeShowPicker(accId)
            }
        )
    }

    private fun loadModels(ids: List<String>, folder: File) {
        val sortedIds = ids.mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .map { it.toString() }

        contentRecyclerView.adapter = ModelsAdapter(
            items = sortedIds,
            logosDir = folder,
            onDownload = { modelId ->
                modelsManager.checkSubscriptionAndMaybeDownload(modelId)
            }
        )
    }

    private fun loadModules(ids: List<String>, folder: File) {
        val sortedIds = ids.mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .map { it.toString() }

        // Modules get the manager itself, so the adapter handles its own clicks.
        contentRecyclerView.adapter = ModulesAdapter(
            items = sortedIds,
            logosDir = folder,
            modulesManager = modulesManager
        )
    }

    private fun loadAnimations(items: List<RemoteCustomItem>) {
        contentRecyclerView.adapter = AnimationsAdapter(
            context = requireContext(),
            items = items,
            localFolderFor = ::localFolderFor,
            onPreview = { item -> previewAnimationFromServer(item) },
            onInstall = { item, _ ->
                installRemoteItem(
                    item,
                    "Загрузка анимации",
                    onReady = ::installAnimation
                )
            }
        )
    }

    /**
     * Kept so refreshMapColors can swap the data in without building a new adapter.
     */
    private var mapAdapter: MapColorsAdapter? = null

    private fun loadMapColors() {
        val base = getLocalFolder(MAP_BASE)
        // Each subfolder under Custom/radarmap is one colour set, sorted by name. A missing folder
        // gives null from listFiles and ends up as an empty list.
        val folders = base.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?: emptyList()

        // Picking a set packs it into the game files; the add button opens the colour picker to
        // create a new set.
        mapAdapter = MapColorsAdapter(
            context = requireContext(),
            folders = folders,
            onSelect = { set -> addFolderBtxToNeizzirZip(set) },
            onAddColor = { showMapColorPicker() }
        )

        contentRecyclerView.adapter = mapAdapter
    }


    /** Перечитать список наборов и обновить ленту без пересоздания адаптера */
    private fun refreshMapColors() {
        val base = getLocalFolder(MAP_BASE)
        val sets = base.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?: emptyList()

        // A no-op while the map tab's adapter has not been created.
        mapAdapter?.replaceData(sets)
    }

    // ─── Color / folder pickers ───────────────────────────────────────────────

    private fun showMapColorPicker() {
        // The map picker always opens at white; unlike foliage, no previous colour is remembered.
        val initialColor = Color.WHITE
        val dialog = AmbilWarnaDialog(
            requireContext(),
            initialColor,
            object : AmbilWarnaDialog.OnAmbilWarnaListener {
                // OK hands the colour straight to recolorAndSaveSet; cancelling does nothing.
                override fun onOk(dialog: AmbilWarnaDialog, color: Int) =
                    recolorAndSaveSet(color)

                override fun onCancel(dialog: AmbilWarnaDialog) { /* no-op */
                }
            })
        ColorPickerStyle.show(dialog)
    }

    private fun recolorAndSaveSet(color: Int) {
        val ctx = requireContext()
        // Masks off the alpha byte for display. The colour 0xFF336699 becomes "#336699".
        val hex = "#%06X".format(color and 0xFFFFFF)
        // The dialog maximum is 1; the recolorer reports its steps through onStep, and each step
        // moves the bar.
        val dlg = LauncherDialogHelper.createDeterminateProgressDialog(
            ctx,
            "Покраска карты",
            1
        ).apply { show() }
        dlg.setMessage("Подготовка цвета $hex...")

        // The recolour runs in a new scope instead of lifecycleScope, so leaving the screen does
        // not cancel it. ctx is taken up front so the dialog and toast do not call requireContext
        // later.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The recolorer calls back from the IO thread, so each title and step update
                // switches to Main before it touches the dialog.
                val result = mapRecolorer.recolor(
                    ctx,
                    color,
                    onTitle = { title -> withContext(Dispatchers.Main) { dlg.setMessage(title) } },
                    onStep = { done, _ -> withContext(Dispatchers.Main) { dlg.setProgress(done) } }
                )

                withContext(Dispatchers.Main) {
                    dlg.dismiss()
                    NeizzirToast.show(ctx, result.message, duration = 0)
                }

            } catch (e: Exception) {
                // Any exception from the recolour closes the dialog and shows its message in an
                // error toast.
                withContext(Dispatchers.Main) {
                    dlg.dismiss()
                    NeizzirToast.showError(ctx, "Ошибка: ${e.message}", duration = 0)
                }
            }
        }
    }

    private fun showFoliageColorPicker() {
        // Reopens at the last foliage colour stored in the manager.
        val initialColor = foliageManager.selectedColor
        val dialog = AmbilWarnaDialog(
            requireContext(), initialColor,
            object : AmbilWarnaDialog.OnAmbilWarnaListener {
                override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                    // The colour is stored before the install starts, so a later picker and the
                    // swatch both see it even if the install fails.
                    foliageManager.selectedColor = color
                    // Null when the foliage tab has since been left, so only the stored colour
                    // changes in that case.
                    foliageAdapter?.updateColor(color)
                    installColoredFoliage(color)
                }

                override fun onCancel(dialog: AmbilWarnaDialog) { /* no-op */
                }
            }
        )
        ColorPickerStyle.show(dialog)
    }

    // ─── Bottom navigation ────────────────────────────────────────────────────

    private fun setupBottomNavigation(view: View) {
        // Every nav view is looked up as nullable and wired with ?., so a layout without one of
        // them still works.
        val navHome = view.findViewById<LinearLayout>(R.id.neizzir_nav_home)
        val navPlay = view.findViewById<LinearLayout>(R.id.neizzir_nav_play)
        val navMenu = view.findViewById<LinearLayout>(R.id.neizzir_nav_menu)
        val navSborks = view.findViewById<LinearLayout>(R.id.neizzir_nav_sborks)

        navHome?.setOnClickListener { NeizzirNavigator.home(activity) }
        // Play starts the game as the main screen and the builds tab do.
        navPlay?.setOnClickListener { (activity as? NEIZZIR)?.startGame() }
        navMenu?.setOnClickListener {
            // Menu and builds are opened through NeizzirNavigator, with a factory lambda that
            // creates the fragment.
            NeizzirNavigator.openTab(activity, MenuFragment::class.java, null) { MenuFragment() }
        }
        navSborks?.setOnClickListener {
            NeizzirNavigator.openTab(activity, NeizzirSborksFragment::class.java, null) { NeizzirSborksFragment() }
        }
    }

    // ─── State persistence ────────────────────────────────────────────────────

    private fun saveState() {
        // The category is stored by enum ordinal, so reordering Category changes which category a
        // saved value restores. The subcategory is stored by chip name.
        requireContext().getSharedPreferences("custom_prefs", Context.MODE_PRIVATE).edit()
            .putInt("category", currentCategory.ordinal)
            .putString("subcategory", currentSubcategory)
            .apply()
    }

    private fun loadSavedState() {
        val prefs =
            requireContext().getSharedPreferences("custom_prefs", Context.MODE_PRIVATE)
        // A missing key gives 0, which is WEAPON.
        val savedCat = prefs.getInt("category", 0)
        // A stored ordinal outside the enum, such as 9, falls back to WEAPON instead of throwing.
        currentCategory = Category.entries
            .getOrElse(savedCat) { Category.WEAPON }

        // An empty or missing name is filled in below with the category's first chip.
        currentSubcategory = prefs.getString("subcategory", "") ?: ""

        updateCategoryUI()

        // Если подкатегория пустая – выбираем первую
        if (currentSubcategory.isEmpty()) {
            // Empty only when the category has no chips at all.
            currentSubcategory = categorySubcategories[currentCategory]?.firstOrNull()?.name ?: ""
        }

        // Must run after the name is settled, so the right chip is highlighted and the stock
        // button lookup uses the real name.
        buildSubcategories()

        // Найти и запустить action той подкатегории, что активна
        val activeSub =
            categorySubcategories[currentCategory]?.find { it.name == currentSubcategory }
        // A saved name that does not exist in this category, for example after a label change,
        // matches nothing, and no tab loads.
        activeSub?.action?.invoke()
    }

    // ─── Utils ────────────────────────────────────────────────────────────────

    private fun clearAllTabs() {
        // Resets every shared surface so the next tab starts from the same blank state: sound
        // views, list adapter, BTX tool, sky layout and the foliage reference.
        soundController.clear()
        contentRecyclerView.adapter = null
        // The list is shown again here; the tab's own showLoading calls then decide between the
        // list and the spinner.
        contentRecyclerView.isVisible = true
        btxToolController.clear()
        skySettingsLayout.isVisible = false
        foliageAdapter = null
    }

    /**
     * The installers below share this flow: an indeterminate dialog, the CustomInstaller call on
     * IO, then on Main the dialog is closed and the Success or Error message is shown.
     */
    private fun installFont(fontFolder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка шрифта",
            message = "Копирование файла..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // Runs off the main thread because installing copies files.
            val result = CustomInstaller.installFont(requireContext(), fontFolder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                // The when covers both Result types, and each ends in a toast of matching kind.
                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    private fun handleScopeSelection(scopeFolder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка прицела",
            message = "Добавление в архив..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // Scope install adds the downloaded folder's content to an archive, as the dialog
            // message says.
            val result = CustomInstaller.installScope(requireContext(), scopeFolder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    private fun handleBloodSelection(bloodFolder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка крови",
            message = "Копирование файлов..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // Blood install copies the downloaded folder's files through
            // CustomInstaller.installBlood.
            val result = CustomInstaller.installBlood(requireContext(), bloodFolder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    private fun handleSoundSelection(soundFolder: File) {
        // Sound installs go to the controller, which handles their own progress and state.
        soundController.installRemote(SoundCategory.HIT, soundFolder)
    }

    private fun handleGunSoundSelection(soundFolder: File) {
        soundController.installRemote(SoundCategory.GUN, soundFolder)
    }

    private fun handleButtonsSelection(buttonsFolder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка кнопок",
            message = "Упаковка текстур..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // Button install packs the textures from the folder.
            val result = CustomInstaller.installButtons(requireContext(), buttonsFolder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    private fun installTransparentFoliage() {
        // Foliage installs share runFoliageInstall, differing only in title and manager call.
        runFoliageInstall("Установка листвы") { onTitle, onStep ->
            foliageManager.installTransparent(onTitle, onStep)
        }
    }

    private fun installColoredFoliage(color: Int) {
        runFoliageInstall("Покраска листвы") { onTitle, onStep ->
            foliageManager.installColored(color, onTitle, onStep)
        }
    }

    /**
     * installer gets two suspend callbacks, one for a new message and one for progress steps. Each
     * one switches to Main before touching the dialog, so the manager can call them from IO.
     */
    private fun runFoliageInstall(
        title: String,
        installer: suspend (suspend (String) -> Unit, suspend (Int, Int) -> Unit) -> FoliageManager.Result
    ) {
        val ctx = requireContext()
        // A maximum of 1 works like the map recolour; the manager drives the bar through the step
        // callback.
        val progress = LauncherDialogHelper.createDeterminateProgressDialog(ctx, title, 1)
        progress.show()
        progress.setMessage("Подготовка листвы...")

        // Tied to lifecycleScope, so destroying the fragment cancels the install along with its
        // final toast.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = installer(
                { message -> withContext(Dispatchers.Main) { progress.setMessage(message) } },
                { done, _ -> withContext(Dispatchers.Main) { progress.setProgress(done) } }
            )

            withContext(Dispatchers.Main) {
                progress.dismiss()
                // The result is shown with the normal toast whatever the outcome, using the
                // manager's own message.
                NeizzirToast.show(ctx, result.message, duration = 0)
            }
        }
    }

    private fun addFolderBtxToNeizzirZip(folder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка карты",
            message = "Упаковка текстур..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // The picked colour set folder is packed through CustomInstaller.installMapSet.
            val result = CustomInstaller.installMapSet(requireContext(), folder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    private fun installAnimation(animFolder: File) {
        val progress = ProgressDialogHelper.show(
            requireContext(),
            title = "Установка анимации",
            message = "Копирование файла..."
        )

        lifecycleScope.launch(Dispatchers.IO) {
            // Animation install copies the file from the downloaded folder.
            val result = CustomInstaller.installAnimation(requireContext(), animFolder)

            withContext(Dispatchers.Main) {
                ProgressDialogHelper.dismiss(progress)

                when (result) {
                    is CustomInstaller.Result.Success ->
                        NeizzirToast.show(requireContext(), result.message, duration = 0)

                    is CustomInstaller.Result.Error ->
                        NeizzirToast.showError(
                            requireContext(),
                            "Ошибка: ${result.message}",
                            duration = 0
                        )
                }
            }
        }
    }

    /**
     * Plays an item's preview video in a dialog. It streams from the best endpoint and falls back
     * once to an alternate endpoint, resuming at the same position.
     */
    private fun previewAnimationFromServer(item: RemoteCustomItem) {
        val ctx = requireContext()
        // When the item carries no videoPath, a path is built from its id.
        val rel = item.videoPath ?: "anim/${item.id}/video.mp44"
        // This relative path goes into the router's URL builder for each endpoint tried.
        val normalizedPath = "/api/fetch_file/$rel"

        // ExoPlayer + PlayerView
        val player = ExoPlayer.Builder(ctx).build()
        val playerView = PlayerView(ctx).apply {
            useController = true
            setPlayer(player)
        }

        // Dismissing the dialog, by the user or after a failure, releases the player, so the
        // player lives exactly as long as the dialog.
        val dialog = AlertDialog.Builder(ctx)
            .setView(playerView)
            .setOnDismissListener { player.release() }
            .create()
        // Shared by every play call through the closure, so a dialog allows at most one fallback.
        var attemptedFallback = false

        // Переключаем видео по текущему активному хосту, при ошибке — пробуем альтернативный
        fun play(ep: Endpoint, startAt: Long = 0L) {
            // The URL is rebuilt for each endpoint, so the same file path is fetched from
            // whichever host is tried.
            val url = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, normalizedPath, ep)
            player.setMediaItem(MediaItem.fromUri(url.toString()))
            // On the first call startAt is 0; on a fallback it is the failed player's position, so
            // playback picks up where it stopped.
            player.seekTo(startAt)
            player.prepare()
            player.playWhenReady = true

            // A new listener is added on every play call. The error handler removes itself first,
            // so a fallback does not leave two handlers firing for one error.
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // пометим текущий fail и пробуем переключиться
                    player.removeListener(this)
                    // The failure is reported to the router, which can then rank this endpoint
                    // lower for later requests.
                    NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, ep)
                    val alt = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, ep)
                    // Trace: best endpoint A fails, alternate B exists, so B plays from A's
                    // position. If B also fails, attemptedFallback is already true, so a toast is
                    // shown and the dialog closes.
                    if (!attemptedFallback && alt != null) {
                        attemptedFallback = true
                        play(alt, player.currentPosition)
                    } else {
                        NeizzirToast.show(ctx, "Видео недоступно", duration = 0)
                        dialog.dismiss()
                    }
                }
            })
        }

        // Стартуем с текущего «лучшего» хоста
        dialog.show()
        // The dialog opens before the endpoint is known. Endpoint choice runs in the view's
        // lifecycle scope, so it stops if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            val endpoint = NetworkRuntime.router.bestEndpoint(EndpointGroup.KOLSON)
            play(endpoint)
        }

    }

    /**
     * Truncates rather than rounds: at density 2.75, 16dp gives 44px and 1dp gives 2px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    private fun setChipIcon(textView: android.widget.TextView, iconRes: Int, sizeDp: Int, color: Int) {
        // mutate gives this chip its own drawable state, so tinting it does not recolour other
        // users of the same resource. If the resource cannot be loaded, the text keeps its current
        // drawables.
        val icon = AppCompatResources.getDrawable(textView.context, iconRes)?.mutate() ?: return
        val sizePx = dpToPx(sizeDp)
        // Bounds must be set by hand, because setCompoundDrawablesRelative uses the drawable's
        // bounds rather than its intrinsic size.
        icon.setBounds(0, 0, sizePx, sizePx)
        icon.setTint(color)
        textView.setCompoundDrawablesRelative(icon, null, null, null)
        textView.compoundDrawablePadding = dpToPx(6)
    }

    /**
     * Called by tabLoader through ProgressHolder, so its spinner requests follow the same
     * sound-controller rule as showLoading.
     */
    override fun showProgress(show: Boolean) {
        showLoading(show)
    }
}
