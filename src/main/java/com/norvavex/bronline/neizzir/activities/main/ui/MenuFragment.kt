package com.norvavex.bronline.neizzir.activities.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.hudeditor.HudEditorActivity
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.settings.SwitchBinder
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsBinder
import com.norvavex.bronline.neizzir.activities.main.status.CurrentAssemblyInfo
import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatusFormatter
import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatusRepository
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.handling.HandlingEditorFragment
import com.norvavex.bronline.neizzir.fragments.hitbox.HitboxConfigManager
import com.norvavex.bronline.neizzir.fragments.particle.ParticleEditorFragment
import com.norvavex.bronline.neizzir.fragments.weapon.ui.WeaponEditorFragment
import com.norvavex.bronline.neizzir.gui.editor.GuiEditorActivity
import com.norvavex.bronline.neizzir.umbrella.UmbrellaCommandAutosaver
import com.norvavex.bronline.neizzir.umbrella.UmbrellaManager
import com.norvavex.bronline.neizzir.video.VideoPlayerManager
import kotlinx.coroutines.launch
import java.io.File

/**
 * The Menu tab: the settings switches, the visual settings, the launcher status, NEIZZIR's
 * actions and one entry per editor screen.
 */
class MenuFragment : Fragment(R.layout.neizzir20_fragment_menu) {

    private var visualBinder: VisualSettingsBinder? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val host = requireActivity() as NEIZZIR
        val settingsFile = File(host.filesDir, "settings.ini")

        host.switchBinder.loadStates(
            settingsFile,
            SwitchBinder.Switches(
                sounds = view.findViewById(R.id.neizzir20_menu_sounds),
                run = view.findViewById(R.id.neizzir20_menu_run),
                short = view.findViewById(R.id.neizzir20_menu_short),
                shtraf = view.findViewById(R.id.neizzir20_menu_shtraf),
                drift = view.findViewById(R.id.neizzir20_menu_drift),
                fpsup = view.findViewById(R.id.neizzir20_menu_fpsup),
                hitbox = view.findViewById(R.id.neizzir20_menu_hitbox),
                hpbar = view.findViewById(R.id.neizzir20_menu_hpbar),
                summer = view.findViewById(R.id.neizzir20_menu_summer),
                time = view.findViewById(R.id.neizzir20_menu_time),
                stan = view.findViewById(R.id.neizzir20_menu_stan),
                unlockfps = view.findViewById(R.id.neizzir20_menu_unlockfps),
                rastyag = view.findViewById(R.id.neizzir20_menu_rastyag),
                ammo = view.findViewById(R.id.neizzir20_menu_ammo),
                spotlight = view.findViewById(R.id.neizzir20_menu_spotlight),
                traser = view.findViewById(R.id.neizzir20_menu_traser),
                delcarsnowSwitch = view.findViewById(R.id.neizzir20_menu_delcarsnow),
                serverSwitch = view.findViewById(R.id.neizzir20_menu_server),
                banners = view.findViewById(R.id.neizzir20_menu_banners),
                autoProcess = view.findViewById(R.id.neizzir20_menu_auto_process),
                videoPleer = view.findViewById(R.id.neizzir20_menu_video_pleer)
            )
        )
        host.switchBinder.bindListeners(settingsFile)
        visualBinder = VisualSettingsBinder(view, SettingsRepository(host), settingsFile)

        fun onClick(id: Int, action: () -> Unit) =
            view.findViewById<View>(id).setOnClickListener { action() }

        onClick(R.id.neizzir20_menu_import_assembly) { host.showLocalAssemblyImportDialog() }
        onClick(R.id.neizzir20_menu_short_commands) { host.showShortCommandsDialog() }
        onClick(R.id.neizzir20_menu_reset_stock) {
            host.deleteSpecificFilesAndFoldersStock(host)
            NeizzirToast.show(host, "Файлы сброшены к стоку", Toast.LENGTH_SHORT)
        }
        onClick(R.id.neizzir20_menu_nickname) { host.focusNicknameField() }
        onClick(R.id.neizzir20_menu_handling) { NeizzirNavigator.openScreen(this, HandlingEditorFragment()) }
        onClick(R.id.neizzir20_menu_weapons) { NeizzirNavigator.openScreen(this, WeaponEditorFragment()) }
        onClick(R.id.neizzir20_menu_particle) { NeizzirNavigator.openScreen(this, ParticleEditorFragment()) }
        onClick(R.id.neizzir20_menu_hitbox_editor) { HitboxConfigManager.showEditor(host) }
        onClick(R.id.neizzir20_menu_hud_editor) { startActivity(Intent(host, HudEditorActivity::class.java)) }
        onClick(R.id.neizzir20_menu_gui_editor) { startActivity(Intent(host, GuiEditorActivity::class.java)) }
        onClick(R.id.neizzir20_menu_video) { VideoPlayerManager.showVideo(host, GUIDE_VIDEO) }

        refreshLauncherStatus()

        // Umbrella: the switch, its command (saved 500 ms after the last edit), the status line, refresh.
        val umbrellaSwitch = view.findViewById<CompoundButton>(R.id.neizzir20_menu_umbrella)
        val umbrellaCommand = view.findViewById<EditText>(R.id.neizzir20_menu_umbrella_command)
        val umbrellaStatus = view.findViewById<TextView>(R.id.neizzir20_menu_umbrella_status)
        val scope = viewLifecycleOwner.lifecycleScope
        umbrellaSwitch.isChecked = UmbrellaManager.enabled(host)
        umbrellaSwitch.setOnClickListener {
            scope.launch {
                UmbrellaManager.setEnabled(host, umbrellaSwitch.isChecked)
                // A refused or ignored change leaves the saved flag as it was.
                umbrellaSwitch.isChecked = UmbrellaManager.enabled(host)
            }
        }
        umbrellaCommand.setText(UmbrellaManager.command(host))
        val autosaver = UmbrellaCommandAutosaver(scope, { UmbrellaManager.saveCommand(host, it) }) { _, error ->
            umbrellaCommand.error = error
        }
        umbrellaCommand.doAfterTextChanged { autosaver.submit(it.toString()) }
        onClick(R.id.neizzir20_menu_umbrella_refresh) { scope.launch { UmbrellaManager.refresh(host) } }
        scope.launch {
            UmbrellaManager.state.collect { state ->
                umbrellaStatus.text = when {
                    !state.busy -> state.message
                    state.progress >= 0 -> "Загрузка Umbrella: ${state.progress}%"
                    else -> "Проверка Umbrella…"
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        visualBinder?.refresh()
    }

    /** Renders the launcher status at once, then again with the counts from the server. */
    fun refreshLauncherStatus() {
        val statusView = view?.findViewById<TextView>(R.id.neizzir20_menu_status) ?: return
        val context = requireContext()
        LauncherStatusFormatter.fill(context, statusView, CurrentAssemblyInfo.text(context), null, null)
        viewLifecycleOwner.lifecycleScope.launch {
            val status = LauncherStatusRepository.get()
            LauncherStatusFormatter.fill(
                context,
                statusView,
                CurrentAssemblyInfo.text(context),
                status.androidIdCount,
                status.onlineCount
            )
        }
    }

    private companion object {
        /** The content server's /video/guide.mp4: the launcher's video guide. */
        const val GUIDE_VIDEO = "guide"
    }
}
