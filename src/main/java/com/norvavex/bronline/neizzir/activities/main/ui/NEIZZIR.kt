/*
 * Runs the launcher's main screen. On create it prepares storage folders and settings files in an
 * IO coroutine, then on the main thread wires the nickname field, server toggle, tile navigation,
 * play button, background service and Back handling. The storage work ends by setting
 * storageReady, and the install, import and play paths check that flag first; a folder import
 * granted before then is parked in pendingAssemblyFolderImport and resumed once storage is ready.
 * Local builds come from a picked ZIP or from a shared folder, pass through installLocalAssembly
 * under a blocking progress dialog, and can hand off to startGame; permission prompts return
 * through registered launchers or onActivityResult and re-enter the same flow.
 */
package com.norvavex.bronline.neizzir.activities.main.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.LauncherNickname
import com.norvavex.bronline.neizzir.activities.main.commands.ShortCommandsRepository
import com.norvavex.bronline.neizzir.activities.main.explorer.InternalFileExplorer
import com.norvavex.bronline.neizzir.activities.main.explorer.ZipInstaller
import com.norvavex.bronline.neizzir.activities.main.game.GameStarter
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.settings.SwitchBinder
import com.norvavex.bronline.neizzir.activities.main.status.CurrentAssemblyInfo
import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatusFormatter
import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatusRepository
import com.norvavex.bronline.neizzir.activities.main.updates.UpdateManager
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import com.norvavex.bronline.neizzir.activities.main.util.LocalAssemblyInstaller
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.activities.main.util.SborksResourcesForLaunch
import com.norvavex.bronline.neizzir.activities.main.util.banner.BannerManager
import com.norvavex.bronline.neizzir.activities.main.util.ensureNeizzirDirs
import com.norvavex.bronline.neizzir.fragments.custom.ui.CustomSbFragment
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.fragments.hitbox.HitboxConfigManager
import com.norvavex.bronline.neizzir.fragments.sborks.NeizzirSborksFragment
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.service.time.FloatingFpsService
import com.norvavex.bronline.neizzir.service.websocket.WebSocketService
import com.norvavex.bronline.neizzir.shop.NeizzirPremiumNotice
import com.norvavex.bronline.neizzir.shop.NeizzirShopDialog
import com.norvavex.bronline.neizzir.support.SupportUi
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preference key in the "app_prefs" file that records that the legacy read/write storage prompt
 * has already been shown, so playWithOptionalLocalAssembly asks at most once.
 */
private const val PREF_LEGACY_STORAGE_ASKED = "neizzir_legacy_storage_asked"

class NEIZZIR : AppCompatActivity() {

    /**
     * Assigned twice in onCreate: once inside the IO storage block and again on the main thread.
     * The second assignment gives the main-thread setup below an instance without waiting for
     * storage preparation.
     */
    private lateinit var settingsRepo: SettingsRepository

    /**
     * Visible within the module; built with callbacks that send a premium request to
     * showPremiumDialog and a time toggle to handleTimeService.
     */
    internal lateinit var switchBinder: SwitchBinder
    private lateinit var updateManager: UpdateManager
    private lateinit var neizzirNameEditText: EditText
    private lateinit var keyManager: KeyManager
    private lateinit var shortCmdRepo: ShortCommandsRepository
    private lateinit var buttonNeizzirPlay: LinearLayout
    /**
     * Hidden switch that holds the server-mode state. The visible toggle frame only flips this
     * switch, and the switch's listener persists the isServer key.
     */
    private lateinit var serverSwitch: SwitchCompat
    /**
     * Shows the assembly and status text; the storage coroutine checks isInitialized before
     * touching it.
     */
    private lateinit var neizzirSettingsTextView: TextView
    /**
     * Becomes true only after the IO storage block finishes without throwing. It is written on the
     * main thread and is volatile so reads elsewhere see the write; install, import and play paths
     * return early while it is false.
     */
    @Volatile internal var storageReady = false
        private set
    /**
     * Guards against overlapping installs: set when installLocalAssembly starts and cleared in its
     * finally block. The import and play entry points also refuse to run while it is set.
     */
    private var localAssemblyInstalling = false

    // ------------------------------------------------------------------ //
    //  Lifecycle
    // ------------------------------------------------------------------ //
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized with the application context before the layout is inflated and before any
        // other setup in this method runs.
        NetworkRuntime.initialize(applicationContext)
        setContentView(R.layout.activity_neizzir)
        findViewById<View>(R.id.neizzir_home_shop).setOnClickListener {
            NeizzirShopDialog.show(this)
        }
        SupportUi.attach(this)

        // Storage preparation runs off the main thread. runCatching turns any failure, including
        // the IOExceptions thrown below, into a failed Result that the main-thread block reports
        // instead of crashing.
        lifecycleScope.launch(Dispatchers.IO) {
            val storageInitResult = runCatching {
                // LocalAssemblyInstaller.recover runs first, before the directory checks and
                // settings creation below.
                LocalAssemblyInstaller.recover(this@NEIZZIR)
                ensureNeizzirDirs()

                val externalFilesDir = getExternalFilesDir(null)
                    ?: throw IOException("External files directory is unavailable")
                val neizzirDir = File(externalFilesDir, "NEIZZIR")
                val configDir = File(
                    externalFilesDir.parentFile ?: throw IOException("External config directory is unavailable"),
                    "config"
                )
                // Reads as (missing and mkdirs fails) or not a directory or not writable. A folder
                // that cannot be created, a plain file at that path, or a read-only folder each
                // aborts the whole block.
                if (!neizzirDir.exists() && !neizzirDir.mkdirs() || !neizzirDir.isDirectory || !neizzirDir.canWrite()) {
                    throw IOException("NEIZZIR directory is not writable: ${neizzirDir.absolutePath}")
                }
                if (!configDir.exists() && !configDir.mkdirs() || !configDir.isDirectory || !configDir.canWrite()) {
                    throw IOException("Config directory is not writable: ${configDir.absolutePath}")
                }

                // The internal settings.ini in filesDir is the copy the rest of this activity
                // reads; it is created first so it can seed the external copy.
                val settingsInternal = File(filesDir, "settings.ini")
                settingsRepo = SettingsRepository(this@NEIZZIR)
                settingsRepo.createSettingsFile(settingsInternal)
                settingsRepo.createConfigFile()

                val settingsExternal = File(neizzirDir, "settings.ini")
                // Copies only when the external file is absent, so an existing external
                // settings.ini is never overwritten by the internal one.
                if (!settingsExternal.exists() && settingsInternal.exists()) {
                    settingsInternal.copyTo(settingsExternal)
                }

                val whitelist = File(neizzirDir, "whitelist.txt")
                // Seeds a whitelist containing a single comment line, and only when none exists
                // yet.
                if (!whitelist.exists()) {
                    whitelist.writeText("# Whitelist\n")
                }

                // Hitbox setup failures are logged and turned into false, so they never fail
                // storage preparation. The Boolean from repairConfigIfNeededIO, or false, becomes
                // the outer result value received below as safeSynced.
                runCatching {
                    HitboxConfigManager.ensureExistsIO(this@NEIZZIR)
                    HitboxConfigManager.repairConfigIfNeededIO(this@NEIZZIR)
                }.onFailure {
                    android.util.Log.e("NEIZZIR", "Hitbox repair failed: ${it.message}", it)
                }.getOrDefault(false)
            }

            // The results are applied on the main thread because they touch views and show toasts.
            withContext(Dispatchers.Main) {
                // Set before the success branch runs, so the status render and the folder import
                // resumed there pass their storageReady checks.
                storageReady = storageInitResult.isSuccess
                storageInitResult
                    .onSuccess { safeSynced ->
                        serverSwitch.isChecked = settingsRepo.readKeyValue(
                            File(filesDir, "settings.ini"),
                            "isServer"
                        ) == 1
                        // A true value from the repair call triggers a long toast telling the user
                        // the config was corrected. The isServer read just above assigns
                        // serverSwitch, which fires its listener from bindServerSwitch whenever
                        // the value changes.
                        if (safeSynced) {
                            NeizzirToast.show(
                                this@NEIZZIR,
                                "Конфигурацию Hitbox исправили: у всех игроков одинаковые убийцы и обычные объекты для атаки.",
                                Toast.LENGTH_LONG
                            )
                        }
                        // The text view may not be assigned yet if this block runs first, hence
                        // the isInitialized guard before rendering status.
                        if (::neizzirSettingsTextView.isInitialized) fetchAndRenderStatus()
                        // Completes a folder import whose access was granted before storage was
                        // ready; resumeAssemblyFolderImport clears the flag.
                        if (pendingAssemblyFolderImport) resumeAssemblyFolderImport()
                    }
                    .onFailure { error ->
                        android.util.Log.e("NEIZZIR", "Storage init failed: ${error.message}", error)
                        // On failure the status area shows an unavailable message. A toast carries
                        // the exception message, or a generic storage hint when the message is
                        // null.
                        if (::neizzirSettingsTextView.isInitialized) {
                            neizzirSettingsTextView.text = "Файлы NEIZZIR недоступны"
                        }
                        NeizzirToast.show(
                            this@NEIZZIR,
                            "NEIZZIR не смог подготовить файлы: ${error.message ?: "проверьте хранилище"}",
                            Toast.LENGTH_LONG
                        )
                    }
            }
        }
        // The key dialog opens at once. KeyManager is told later, through onLibraryReady, whether
        // the asynchronous library load succeeded.
        keyManager = KeyManager(this)
        keyManager.showKeyInputDialog()

        // Both callbacks log the library diagnostics and pass the outcome on to KeyManager.
        KolsonLibrary.loadKolsonLibraryAsync(this, object : KolsonLibrary.Callback {
            override fun onSuccess() {
                android.util.Log.i("NEIZZIR", "✅ Kolson diagnostics:\n${KolsonLibrary.getDiagnostics()}")
                keyManager.onLibraryReady(true)
            }
            override fun onError(message: String) {
                android.util.Log.e("NEIZZIR", "❌ Kolson error: $message\n${KolsonLibrary.getDiagnostics()}")
                keyManager.onLibraryReady(false)
            }
        })

        // Инициализация
        updateManager = UpdateManager(this)
        // Main-thread instance used by SwitchBinder, bindServerSwitch and the time-service restore
        // below, none of which wait for the storage coroutine.
        settingsRepo = SettingsRepository(this)
        switchBinder = SwitchBinder(
            context = this,
            settingsRepo = settingsRepo,
            onPremiumRequested = { showPremiumDialog() },
            onTimeServiceToggle = { enabled -> handleTimeService(enabled) }
        )

        // apply runs ensureInitial once at creation, so the repository's starting commands exist
        // before the short-commands dialog reads them.
        shortCmdRepo = ShortCommandsRepository(this).apply { ensureInitial() }


        buttonNeizzirPlay = findViewById(R.id.neizzir_nav_play)
        neizzirNameEditText = findViewById(R.id.neizzir_name)
        serverSwitch = findViewById(R.id.neizzir18_unlock_switch)
        neizzirSettingsTextView = findViewById(R.id.neizzir_settings)



        val settingsFileInternal = File(filesDir, "settings.ini")
        // Must follow the findViewById calls above, because it writes serverSwitch and reads the
        // toggle views.
        bindServerSwitch(settingsFileInternal)

        // Фильтры и автосохранение
        neizzirNameEditText.filters = arrayOf(NickInputFilter())
        // Every edit is saved immediately. Because this watcher is attached before
        // loadPlayerNickIntoField, the setText there also saves the loaded value back.
        neizzirNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                s?.let { savePlayerNick(it.toString()) }
            }
        })
        loadPlayerNickIntoField()

        // Плиточная навигация: Главная / Мои sb / Настройки / Сборки
        updateManager.checkForUpdate(true)
        setupNavigation()
        // setupServerToggle reads the hidden switch state that bindServerSwitch set above, so it
        // must run after it.
        setupServerToggle()

        // Play goes through the gated path, which may first install the shared-folder build.
        buttonNeizzirPlay.setOnClickListener { playWithOptionalLocalAssembly() }

        // Started on every onCreate. startService on a service that is already running delivers
        // another start command rather than creating a second instance.
        startService(Intent(this, WebSocketService::class.java))

        // UI
        hideSystemUI()
        // Adjust-nothing keeps the layout from resizing or panning when the keyboard opens over
        // the nickname field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Обработчик «Назад»

        onBackPressedDispatcher.addCallback(this) {
            // While the internal file explorer is active it gets first claim on Back. If it does
            // not consume the press, the explorer is switched off and the activity is recreated to
            // rebuild the normal screen.
            if (InternalFileExplorer.isActive()) {
                val handled = InternalFileExplorer.handleBack(this@NEIZZIR)
                if (!handled) {
                    InternalFileExplorer.deactivate()
                    recreate()
                }
            } else {
                // Disabling this callback before re-dispatching lets the next handler or the
                // default behaviour run (popping the fragment back stack or finishing) instead of
                // looping back here. The finally re-enables the callback even if that call throws.
                isEnabled = false
                try { onBackPressedDispatcher.onBackPressed() } finally { isEnabled = true }
            }
        }
        // Handles a folder extra in the launching intent only after navigation is set up, since it
        // opens a tab.
        handleDeepIntent(intent)
        BannerManager.load(
            this,
            findViewById<View>(R.id.neizzir15_banner_card),
            findViewById<ImageView>(R.id.neizzir15_banner_image)
        )
        // Таймсвитч: при старте активити восстанавливаем сервис времени
        // The saved time switch state is reapplied on every start. handleTimeService asks for the
        // overlay permission again if it is missing.
        val timeOn = settingsRepo.readKeyValue(File(filesDir, "settings.ini"), "iTime") == 1
        if (timeOn) {
            handleTimeService(true)
        }
    }
    private fun setupNavigation() {
        // Each fragment root is made clickable as soon as its view exists. Touches on empty parts
        // of a fragment are then consumed there and do not reach home views that are still visible
        // underneath during a transition.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(
                    fm: FragmentManager,
                    f: Fragment,
                    v: View,
                    savedInstanceState: Bundle?
                ) {
                    v.isClickable = true
                }
            },
            false
        )
        // The initial sync is unanimated, so a restored back stack hides home at once.
        supportFragmentManager.addOnBackStackChangedListener { syncHomeVisibility(animated = true) }
        syncHomeVisibility(animated = false)

        findViewById<View>(R.id.neizzir_nav_home).setOnClickListener {
            NeizzirNavigator.home(this)
        }
        findViewById<View>(R.id.neizzir_nav_custom).setOnClickListener {
            NeizzirNavigator.openTab(
                this,
                CustomSbFragment::class.java,
                null
            ) { CustomSbFragment() }
        }
        findViewById<View>(R.id.neizzir_nav_menu).setOnClickListener {
            NeizzirNavigator.openTab(this, MenuFragment::class.java, null) { MenuFragment() }
        }
        findViewById<View>(R.id.neizzir_nav_sborks).setOnClickListener {
            NeizzirNavigator.openTab(
                this,
                NeizzirSborksFragment::class.java,
                null
            ) { NeizzirSborksFragment() }
        }
    }

    /**
     * Posted by syncHomeVisibility. It rechecks the back stack when it fires, so a tab popped
     * during the delay does not hide home.
     */
    private val hideHomeUnderScreen = Runnable {
        if (supportFragmentManager.backStackEntryCount > 0) {
            findViewById<View>(R.id.neizzir_main_content)?.visibility = View.INVISIBLE
        }
    }

    private fun syncHomeVisibility(animated: Boolean) {
        val home = findViewById<View>(R.id.neizzir_main_content) ?: return
        val fragments = findViewById<View>(R.id.neizzir_fragment_container) ?: return
        // Any pending delayed hide is cancelled first, so a quick open-then-close cannot hide home
        // after it should be visible again.
        home.removeCallbacks(hideHomeUnderScreen)
        val hasOverlay = supportFragmentManager.backStackEntryCount > 0
        // The fragment container only intercepts taps while at least one entry is on the back
        // stack.
        fragments.isClickable = hasOverlay
        when {
            !hasOverlay -> home.visibility = View.VISIBLE
            // With animation on and home still visible, hiding waits for the navigation duration
            // plus 80 ms, so the entering tab animates over home. For example, a duration resource
            // of 250 hides home after 330 ms; in the remaining cases home is hidden at once.
            animated && home.visibility == View.VISIBLE -> home.postDelayed(
                hideHomeUnderScreen,
                resources.getInteger(R.integer.neizzir_nav_duration) + 80L
            )
            else -> home.visibility = View.INVISIBLE
        }
    }

    /**
     * Result launchers are registered in property initializers, during construction, which is
     * before the activity starts, as the Activity Result API requires. OpenDocument returns null
     * on cancel, and that case is ignored.
     */
    private val selectZipLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) showZipProgressAndInstall(uri)
    }

    /**
     * Set when all-files access is confirmed but the import cannot run yet; cleared by
     * resumeAssemblyFolderImport when it starts the install.
     */
    private var pendingAssemblyFolderImport = false
    /**
     * completeAssemblyAccessRequest re-checks access itself, so the returned result code is not
     * inspected.
     */
    private val assemblyAccessLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { completeAssemblyAccessRequest() }

    private val assemblyPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { completeAssemblyAccessRequest() }

    /**
     * Whatever the user chose, play resumes with askLegacyStorage false so the prompt is not shown
     * again. Nothing resumes if storage has not become ready.
     */
    private val legacyStoragePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { if (storageReady) playWithOptionalLocalAssembly(askLegacyStorage = false) }

    // ------------------------------------------------------------------ //
    //  Root helpers
    // ------------------------------------------------------------------ //

    private fun isDeviceRootedLocal(context: Context): Boolean {
        // Any single signal returns true: test-keys in the build tags, an su binary or superuser
        // APK at a fixed path, output from which su, or one of the listed packages being
        // installed. Each probe swallows its own exceptions, and the outer catch makes any
        // unexpected error count as not rooted.
        try {
            val tags = Build.TAGS
            if (!tags.isNullOrEmpty() && tags.contains("test-keys")) return true

            val rootPaths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )
            // Each path check is isolated, so an exception on one path does not skip the others.
            for (p in rootPaths) {
                try {
                    if (File(p).exists()) return true
                } catch (_: Exception) {}
            }

            // /system/xbin/which su
            try {
                // Only the first output line is read; a non-empty line means which located su.
                val proc1 = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                val reader1 = BufferedReader(InputStreamReader(proc1.inputStream))
                val out1 = reader1.readLine()
                reader1.close()
                proc1.waitFor()
                if (!out1.isNullOrEmpty()) return true
            } catch (_: Exception) {
                // пробуем другой путь
                try {
                    // The /system/bin copy of which is tried only when running the /system/xbin
                    // one throws, such as when that binary is missing. An empty output from the
                    // first does not lead here.
                    val proc2 = Runtime.getRuntime().exec(arrayOf("/system/bin/which", "su"))
                    val reader2 = BufferedReader(InputStreamReader(proc2.inputStream))
                    val out2 = reader2.readLine()
                    reader2.close()
                    proc2.waitFor()
                    if (!out2.isNullOrEmpty()) return true
                } catch (_: Exception) {}
            }

            val pm = context.packageManager
            val packages = arrayOf(
                "com.topjohnwu.magisk",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine"
            )
            for (pkg in packages) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so
                    // reaching the return means the package is installed.
                    pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                    return true
                } catch (_: PackageManager.NameNotFoundException) {
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Posted through runOnUiThread with the application context, so callers on any thread can use
     * it.
     */
    private fun showRootBlockedToast(context: Context) {
        runOnUiThread {
            NeizzirToast.show(
                context.applicationContext,
                "Отключите root, чтобы зайти на сервер",
                Toast.LENGTH_LONG
            )
        }
    }

    private fun bindServerSwitch(settingsFile: File) {
        // Initial state is on only when isServer reads as 1 from the given settings file; any
        // other value reads as off.
        val isServer = settingsRepo.readKeyValue(settingsFile, "isServer") == 1
        serverSwitch.isChecked = isServer
        val toggle = findViewById<FrameLayout>(R.id.neizzir20_server_toggle)
        val thumb = findViewById<View>(R.id.neizzir20_server_toggle_thumb)
        updateToggleUI(toggle, thumb, isServer)
        // 22 dp is the thumb's on offset, shared with setupServerToggle; at density 2.75 that is
        // 60.5 px.
        if (isServer) thumb.translationX = dpToPx(22f)
        serverSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // Turning server mode on is refused on a rooted device. The switch is reverted,
                // which re-fires this listener with false; the key is stored false, the user is
                // told, and the visual toggle slides back over 120 ms.
                if (isDeviceRootedLocal(this)) {
                    serverSwitch.isChecked = false
                    settingsRepo.writeKeyValue(settingsFile, "isServer", false)
                    showRootBlockedToast(this)
                    updateToggleUI(toggle, thumb, false)
                    thumb.animate().translationX(0f).setDuration(120).start()
                } else {
                    settingsRepo.writeKeyValue(settingsFile, "isServer", true)
                }
            } else settingsRepo.writeKeyValue(settingsFile, "isServer", false)
        }
        // On a rooted device the toggle is only dimmed to 60% opacity and stays clickable;
        // enabling is still blocked by the listener above.
        if (isDeviceRootedLocal(this)) {
            toggle.alpha = 0.6f
            toggle.isEnabled = true
        } else {
            toggle.alpha = 1f
        }
    }

    // ------------------------------------------------------------------ //
    //  Launcher status
    // ------------------------------------------------------------------ //

    private fun fetchAndRenderStatus() {
        // Renders twice: first at once with null counts, then again with the counts when
        // LauncherStatusRepository.get returns. The second render runs inside the lifecycle
        // coroutine, which is cancelled if the activity is destroyed first.
        LauncherStatusFormatter.fill(this, neizzirSettingsTextView, readSettingsCfgWithoutChannel(), null, null)
        lifecycleScope.launch {
            val status = LauncherStatusRepository.get()
            LauncherStatusFormatter.fill(
                this@NEIZZIR,
                neizzirSettingsTextView,
                readSettingsCfgWithoutChannel(),
                status.androidIdCount,
                status.onlineCount
            )
        }
    }

    private fun readSettingsCfgWithoutChannel(): String {
        return CurrentAssemblyInfo.text(this)
    }

    /**
     * Refreshes this screen's status and every MenuFragment currently attached, so an install
     * shows up wherever status is displayed.
     */
    private fun refreshAssemblyInfo() {
        fetchAndRenderStatus()
        supportFragmentManager.fragments.filterIsInstance<MenuFragment>().forEach {
            it.refreshLauncherStatus()
        }
    }

    // ------------------------------------------------------------------ //
    //  Activity results
    // ------------------------------------------------------------------ //

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 555 matches the request code that handleTimeService uses when it opens the overlay
        // permission screen. The result code is not checked, only whether overlay drawing is now
        // allowed.
        if (requestCode == 555) {
            if (Settings.canDrawOverlays(this)) {
                // The service starts only if the saved iTime flag is still on, read through a
                // fresh repository instance.
                val saved = SettingsRepository(this).readKeyValue(File(filesDir, "settings.ini"), "iTime") == 1
                if (saved) {
                    val svc = Intent(this, FloatingFpsService::class.java)
                    startService(svc)
                }
            } else {
                NeizzirToast.show(
                    this,
                    "Разрешение не предоставлено. Сервис времени выключен.",
                    Toast.LENGTH_SHORT
                )
                // A denial persists iTime as false, so the next onCreate does not prompt again.
                SettingsRepository(this).writeKeyValue(File(filesDir, "settings.ini"), "iTime", false)
            }
        }
    }

    fun showLocalAssemblyImportDialog() {
        // Refuses while an install or game start is in progress. The ZIP choice and the folder
        // choice both end in installLocalAssembly.
        if (localAssemblyInstalling || GameStarter.isStarting) return
        LauncherDialogHelper.showActionDialog(
            context = this,
            title = "Установить сборку",
            actions = listOf(
                LauncherDialogHelper.ActionItem(
                    title = "Выбрать ZIP",
                    subtitle = "Архив сборки из памяти устройства"
                ) {
                    // The picker accepts any of these MIME types, so ZIP files reported as generic
                    // binary data can also be selected.
                    selectZipLauncher.launch(
                        arrayOf(
                            "application/zip",
                            "application/x-zip-compressed",
                            "application/octet-stream"
                        )
                    )
                },
                LauncherDialogHelper.ActionItem(
                    title = "Из папки 1NEIZZIR/Assembly",
                    subtitle = "Нужен доступ ко всем файлам"
                ) { requestAssemblyFolderAccess() }
            ),
            negativeText = "Отмена"
        )
    }

    fun showZipProgressAndInstall(uri: Uri) {
        // Picked archives are installed without launching the game afterwards.
        installLocalAssembly(launchAfter = false) { ZipInstaller.install(this, uri) }
    }

    private fun installLocalAssembly(
        launchAfter: Boolean,
        install: () -> LocalAssemblyInstaller.Result?
    ) {
        // The callers' guards are repeated here, because this is also reached from the ZIP picker
        // callback, which can arrive after the state has changed.
        if (localAssemblyInstalling || GameStarter.isStarting) return
        if (!storageReady) {
            NeizzirToast.show(this, "Дождитесь подготовки папки игры", Toast.LENGTH_SHORT)
            return
        }
        // Set before the dialog is shown, so a second request during setup is refused; it is reset
        // only in the finally below.
        localAssemblyInstalling = true

        // The progress dialog cannot be cancelled, so it stays until the finally dismisses it.
        val dialog = AlertDialog.Builder(this).create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#CC0A0A0F")))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // 24 dp of padding; at density 3 that is 72 px.
            val p = dpToPx(24f).toInt()
            setPadding(p, p, p, p)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1A1A1F"))
                cornerRadius = dpToPx(20f)
                setStroke(dpToPx(1f).toInt(), Color.parseColor("#2D2D35"))
            }
        }
        val spinner = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#00E5CC"))
        }
        root.addView(spinner)
        val msg = TextView(this).apply {
            text = "Установка сборки..."
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(12f).toInt(), 0, 0)
        }
        root.addView(msg)
        dialog.setView(root)
        dialog.show()

        lifecycleScope.launch {
            try {
                // The install lambda runs on the IO dispatcher; a null result means nothing was
                // installed.
                val result = withContext(Dispatchers.IO) { install() }
                // On success, status is refreshed before the toast. The toast adds lines only when
                // empty files were skipped or source files remain; for example, skippedEmpty 2
                // appends a second line reporting 2.
                if (result != null) {
                    refreshAssemblyInfo()
                    NeizzirToast.show(
                        this@NEIZZIR,
                        buildString {
                            append("✓ Сборка ${result.title} установлена и добавлена в /neiz")
                            if (result.skippedEmpty > 0) append("\nПустых файлов пропущено: ${result.skippedEmpty}")
                            if (result.sourceRemaining) append("\nЧасть файлов осталась в 1NEIZZIR/Assembly: проверьте папку")
                        },
                        Toast.LENGTH_LONG
                    )
                } else if (!launchAfter) {
                    NeizzirToast.show(this@NEIZZIR, "В 1NEIZZIR/Assembly нет файлов сборки", Toast.LENGTH_LONG)
                }
                // Reached after both a successful and a null install, but not after an exception,
                // which jumps to the catch.
                if (launchAfter) startGame()
            } catch (exc: CancellationException) {
                throw exc
            } catch (e: Exception) {
                NeizzirToast.show(this@NEIZZIR, "Не удалось установить сборку: ${e.message}", Toast.LENGTH_LONG)
            } finally {
                localAssemblyInstalling = false
                dialog.dismiss()
            }
        }
    }

    /**
     * Builds the card dialog entirely in code. All list editing is delegated to
     * ShortCommandsRepository, which receives the adapter so it can update the visible list.
     */
    fun showShortCommandsDialog() {
        val density = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation; at density 2.75, dp(24) is 66.
        val dp: (Int) -> Int = {
            (it * density).toInt()
        }

        val dialog = AlertDialog.Builder(this).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val container = MaterialCardView(this).apply {
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(dp(24).toInt(), dp(48).toInt(), dp(24).toInt(), dp(48).toInt())
            }
            layoutParams = lp
            // Radius and elevation are computed in pixels straight from density and keep the
            // fractional part: 24 dp at 2.75 gives 66.0 px.
            radius = 24f * density
            cardElevation = 12f * density
            setCardBackgroundColor(Color.parseColor("#1A1A1F"))
            strokeWidth = dp(1).toInt()
            strokeColor = Color.parseColor("#2D2D35")
        }

        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20).toInt(), dp(20).toInt(), dp(20).toInt(), dp(20).toInt())
        }

        val titleView = TextView(this).apply {
            text = "Короткие команды"
            textSize = 20f
            setTextColor(Color.WHITE)
            typeface = NeizzirFonts.heading(context)
            setPadding(0, 0, 0, dp(16).toInt())
        }

        val listView = ListView(this).apply {
            divider = ColorDrawable(Color.parseColor("#2D2D35"))
            dividerHeight = dp(1).toInt()
        }

        // ВАЖНО: сначала адаптер, потом loadTo(adapter)
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            shortCmdRepo.getCommandsList()
        ) {
            // Each row is recoloured and padded on every bind, because recycled rows come back
            // from super.getView with whatever state they had.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.WHITE)
                view.setPadding(dp(12), dp(12), dp(12), dp(12))
                return view
            }
        }
        listView.adapter = adapter
        shortCmdRepo.loadTo(adapter)

        // Tapping a row opens edit/delete for that position, acting on the same adapter the list
        // shows.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            shortCmdRepo.showEditDeleteDialog(position, adapter)
        }

        val addButton = MaterialButton(this).apply {
            text = "Добавить команду"
            transformationMethod = null
            typeface = NeizzirFonts.bold(context)
            cornerRadius = dp(12).toInt()
            setBackgroundColor(Color.parseColor("#00E5CC"))
            setTextColor(Color.parseColor("#0A0A0F"))
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16).toInt() }
            layoutParams = lp
            setOnClickListener { shortCmdRepo.showAddDialog(adapter) }
        }

        linearLayout.addView(titleView)
        // The list gets a fixed 300 dp height so the add button stays below it; at density 3 that
        // is 900 px.
        linearLayout.addView(listView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(300).toInt()
        ))
        linearLayout.addView(addButton)

        container.addView(linearLayout)
        dialog.setView(container)
        dialog.show()
    }

    // ------------------------------------------------------------------ //
    //  File helpers
    // ------------------------------------------------------------------ //

    private fun hasAssemblyFolderAccess(): Boolean {
        // Android 11 and later require all-files access; earlier versions need both the legacy
        // read and write permissions granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Gates run in order: no concurrent start or install, GameStarter.requireNickname returning
     * true, then ready storage. With folder access the shared-folder build is installed and the
     * game launched afterwards. Pre-Android 11 devices without access are asked once for storage
     * permissions; in every other case the game starts directly.
     */
    private fun playWithOptionalLocalAssembly(askLegacyStorage: Boolean = true) {
        if (GameStarter.isStarting || localAssemblyInstalling) return
        if (!GameStarter.requireNickname(this)) return
        if (!storageReady) {
            NeizzirToast.show(this, "Файлы NEIZZIR недоступны. Проверьте хранилище или переустановите лаунчер.", Toast.LENGTH_LONG)
            return
        }
        if (hasAssemblyFolderAccess()) {
            installAssemblyFolder(launchAfter = true)
        } else if (askLegacyStorage && shouldAskLegacyStorageAccess()) {
            // The asked flag is written before the prompt launches, so even a dismissed or denied
            // prompt is not repeated on later taps.
            getSharedPreferences("app_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_LEGACY_STORAGE_ASKED, true)
                .apply()
            legacyStoragePermissionsLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        } else {
            startGame()
        }
    }

    private fun shouldAskLegacyStorageAccess(): Boolean {
        // Always false on Android 11 and later, where hasAssemblyFolderAccess relies on all-files
        // access instead.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            !getSharedPreferences("app_prefs", MODE_PRIVATE)
                .getBoolean(PREF_LEGACY_STORAGE_ASKED, false)
    }

    private fun requestAssemblyFolderAccess() {
        if (GameStarter.isStarting || localAssemblyInstalling) return
        // When access is already granted it goes straight to completion. Android 11 and later open
        // the per-app all-files settings page, and earlier versions use the runtime permission
        // dialog; each path ends in completeAssemblyAccessRequest.
        if (hasAssemblyFolderAccess()) {
            completeAssemblyAccessRequest()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                assemblyAccessLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: ActivityNotFoundException) {
                // Devices without that settings screen get a toast pointing to the ZIP route.
                NeizzirToast.show(this, "Не удалось открыть настройки доступа. Выберите сборку через ZIP.", Toast.LENGTH_LONG)
            }
        } else {
            assemblyPermissionsLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    private fun completeAssemblyAccessRequest() {
        // The pending flag mirrors the current access. resumeAssemblyFolderImport does nothing
        // until storage is ready; in that case the storage coroutine resumes the import later.
        pendingAssemblyFolderImport = hasAssemblyFolderAccess()
        if (pendingAssemblyFolderImport) resumeAssemblyFolderImport()
        else NeizzirToast.show(this, "Нет доступа к 1NEIZZIR. Сборку можно установить через ZIP.", Toast.LENGTH_LONG)
    }

    private fun resumeAssemblyFolderImport() {
        // Cleared before installing, so the same request cannot start twice.
        if (!storageReady || !pendingAssemblyFolderImport) return
        pendingAssemblyFolderImport = false
        installAssemblyFolder(launchAfter = false)
    }

    private fun installAssemblyFolder(launchAfter: Boolean) {
        // Fixed path on primary shared storage; LocalAssemblyInstaller decides what counts as a
        // build in it.
        val folder = File("/storage/emulated/0/1NEIZZIR/Assembly")
        installLocalAssembly(launchAfter) {
            // Directory creation is repeated inside the IO lambda, so the folders exist right
            // before the install uses them.
            ensureNeizzirDirs()
            LocalAssemblyInstaller.installAssemblyIfPresent(this, folder)
        }
    }

    fun startGame() {
        // Launched in lifecycleScope, so the start is cancelled if the activity is destroyed;
        // GameStarter receives the main-thread settingsRepo.
        lifecycleScope.launch {
            GameStarter.start(this@NEIZZIR, settingsRepo)
        }
    }

    /**
     * Removes the listed game folders and a meta file under the external files dir, then restores
     * two raw resources. It returns without doing anything when that directory is unavailable.
     */
    @Throws(FileNotFoundException::class)
    private fun deleteSpecificFilesAndFolders(ctx: Context) {
        val base = ctx.getExternalFilesDir(null) ?: return

        // Удаление файлов/папок
        deleteFile(File(base, "audio/GENERIC.bpcmeta"))
        deleteFolderIfExists(File(base, "anim"))
        deleteFolderIfExists(File(base, "data"))
        deleteFolderIfExists(File(base, "fonts"))
        deleteFolderIfExists(File(base, "rml"))
        deleteFolderIfExists(File(base, "NEIZZIR"))

        // Восстановление файлов из ресурсов
        moveRawFileToExternalFilesDir(ctx, R.raw.common, "common.bpc")
        moveRawFileToExternalFilesDir(ctx, R.raw.generic, "audio/samples/GENERIC.bpc")
    }

    @Throws(FileNotFoundException::class)
    private fun moveRawFileToExternalFilesDir(ctx: Context, resId: Int, outputFileName: String) {
        // Creates the parent folders first. FileOutputStream truncates any existing file, and use
        // closes both streams even when copying fails.
        val base = ctx.getExternalFilesDir(null)
        val outFile = File(base, outputFileName)
        outFile.parentFile?.mkdirs()

        ctx.resources.openRawResource(resId).use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
    }
    private fun deleteFolderIfExists(dir: File) {
        if (dir.exists()) {
            dir.deleteRecursively()
        }

    }

    private fun deleteFile(f: File) {
        if (f.exists()) f.delete()
    }
    /**
     * Asks SborksResourcesForLaunch for the stock resources first, then removes fewer folders than
     * the private variant (anim and rml stay) using FileUtils. It restores only the generic audio
     * sample.
     */
    fun deleteSpecificFilesAndFoldersStock(context: Context) {
        SborksResourcesForLaunch.requestStock(context)

        val base = context.getExternalFilesDir(null) ?: return

        deleteFile(File(base, "audio/GENERIC.bpcmeta"))
        FileUtils.deleteFolder(File(base, "data"))
        FileUtils.deleteFolder(File(base, "fonts"))
        FileUtils.deleteFolder(File(base, "NEIZZIR"))

        FileUtils.moveRawToExternal(context, R.raw.generic, "audio/samples/GENERIC.bpc")
    }





    private fun savePlayerNick(nick: String) {
        LauncherNickname.save(this, nick)
    }

    internal fun focusNicknameField() {
        // Returns to the home tab first, then posts the focus request so it runs after the views
        // changed by that navigation have been processed.
        NeizzirNavigator.home(this)
        neizzirNameEditText.post {
            neizzirNameEditText.requestFocus()
        }
    }

    private fun loadPlayerNickIntoField() {
        neizzirNameEditText.setText(LauncherNickname.loadForEditor(this))
        neizzirNameEditText.setTextColor(Color.WHITE)
    }


    /**
     * Accepts only ASCII letters, digits and underscore. The whole inserted chunk is tested:
     * typing "a" passes (null keeps it unchanged), while pasting "ab-c" is rejected entirely
     * rather than trimmed. A deletion has an empty chunk, which the star pattern matches.
     */
    private class NickInputFilter : InputFilter {
        private val nickPattern = Regex("^[a-zA-Z0-9_]*$")
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            val newSeq = source?.subSequence(start, end).toString()
            return if (!nickPattern.matches(newSeq)) "" else null // блокируем ввод недопустимых
        }
    }

    private fun showPremiumDialog() {
        NeizzirPremiumNotice.show(this, "Хитбокс")
    }

    private fun hideSystemUI() {
        // Android 11 and later hide the bars through the insets controller and show them
        // transiently on swipe. Older versions apply immersive-sticky flags and reapply them
        // whenever the fullscreen bit is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            val flags = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            window.decorView.systemUiVisibility = flags
            // Reapplies the flags when the system reports the fullscreen bit cleared, that is,
            // when the status bar is shown again.
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    window.decorView.systemUiVisibility = flags
                }
            }
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs or other windows, which can bring the bars back, so they
        // are hidden again.
        if (hasFocus) hideSystemUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because onDestroy can run when onCreate stopped before keyManager was assigned.
        if (::keyManager.isInitialized) keyManager.clear()
    }
    private fun setupServerToggle() {
        val toggle = findViewById<FrameLayout>(R.id.neizzir20_server_toggle)
        val thumb = findViewById<View>(R.id.neizzir20_server_toggle_thumb)
        val hiddenSwitch = findViewById<SwitchCompat>(R.id.neizzir18_unlock_switch)

        // Removes a leftover settings.inix on every start; delete on a missing file just returns
        // false.
        val oldSetting = File(filesDir, "settings.inix")
        oldSetting.delete()

        updateToggleUI(toggle, thumb, hiddenSwitch.isChecked)
        thumb.translationX = if (hiddenSwitch.isChecked) dpToPx(22f) else 0f

        // A click flips the hidden switch, whose listener from bindServerSwitch persists the value
        // and may revert it on a rooted device. isOn is read back afterwards, so the thumb and
        // track follow the final state.
        toggle.setOnClickListener {
            hiddenSwitch.isChecked = !hiddenSwitch.isChecked
            val isOn = hiddenSwitch.isChecked
            thumb.animate().translationX(if (isOn) dpToPx(22f) else 0f).setDuration(150).start()
            updateToggleUI(toggle, thumb, isOn)
        }
    }

    private fun Float.dp(): Float = resources.displayMetrics.density * this

    /**
     * The track and thumb drawables are chosen together, so both always show the same state.
     */
    private fun updateToggleUI(toggle: FrameLayout, thumb: View, isOn: Boolean) {
        if (isOn) {
            toggle.setBackgroundResource(R.drawable.neizzir20_toggle_track_on_new)
            thumb.setBackgroundResource(R.drawable.neizzir20_toggle_thumb_on)
        } else {
            toggle.setBackgroundResource(R.drawable.neizzir20_toggle_track_off_new)
            thumb.setBackgroundResource(R.drawable.neizzir20_toggle_thumb_new)
        }
    }
    /**
     * Returns fractional pixels, and callers convert to Int where a whole value is needed; for
     * example, 1 dp at 2.75 becomes 2 after toInt.
     */
    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    private fun requireContext(): Context = this
    private fun handleTimeService(enabled: Boolean) {
        // Enabling without overlay permission does not start the service; it opens the overlay
        // settings with request code 555, and onActivityResult decides there. Disabling always
        // sends a stop, even if the service is not running.
        if (enabled) {
            // Проверка разрешения оверлей
            if (!Settings.canDrawOverlays(this)) {
                NeizzirToast.show(
                    this,
                    "Для отображения времени нужно разрешение 'Поверх других приложений'",
                    Toast.LENGTH_LONG
                )
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                startActivityForResult(intent, 555)
            } else {
                startService(Intent(this, FloatingFpsService::class.java))
            }
        } else {
            stopService(Intent(this, FloatingFpsService::class.java))
        }
    }
    private fun handleDeepIntent(intent: Intent?) {
        // Only intents carrying the folder extra are handled. The tab is opened under the tag
        // frag_sborks, with the folder passed as a fragment argument.
        val folder = intent?.getStringExtra("EXTRA_SFORK_FOLDER") ?: return
        val tag = "frag_sborks"

        val opened = NeizzirNavigator.openTab(
            this,
            NeizzirSborksFragment::class.java,
            tag
        ) {
            NeizzirSborksFragment().apply {
                arguments = Bundle().apply { putString("EXTRA_SFORK_FOLDER", folder) }
            }
        }

        // A newly opened tab is committed synchronously, so findFragmentById below sees it.
        if (opened) supportFragmentManager.executePendingTransactions()

        // A new tab acts on its folder argument itself; a tab that is already open is handed the
        // folder here.
        val frag = supportFragmentManager.findFragmentById(R.id.neizzir_fragment_container) as? NeizzirSborksFragment
        if (!opened) frag?.sendAndroidIdToServerAndMaybeDownload(folder)
    }
}
