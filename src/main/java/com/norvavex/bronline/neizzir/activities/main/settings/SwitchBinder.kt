/*
 * Mirrors stored on/off settings onto a fixed set of switches, then writes each later toggle back.
 * loadStates must run before bindListeners, because it stores the Switches that bindListeners
 * reads from the lateinit field; calling bindListeners first throws. Most switches map to one key
 * in the given file through settingsRepo. The hpbar and ammo switches also use sections of the
 * config file from getConfigFile, and hitbox is gated by a status text file.
 */
package com.norvavex.bronline.neizzir.activities.main.settings

import android.app.Activity
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import kotlin.io.readText

/**
 * Привязывает UI-переключатели к настройкам
 */
class SwitchBinder(
    private val context: Activity,
    private val settingsRepo: SettingsRepository,
    private val onPremiumRequested: () -> Unit,
    private val onTimeServiceToggle: (Boolean) -> Unit
) {
    /**
     * Groups the twenty-one switch views so they can be passed as one object; serverSwitch is a
     * SwitchCompat and all the others are platform Switch views.
     */
    data class Switches(
        val sounds: Switch,
        val run: Switch,
        val short: Switch,
        val shtraf: Switch,
        val drift: Switch,
        val fpsup: Switch,
        val hitbox: Switch,
        val hpbar: Switch,
        val summer: Switch,
        val time: Switch,
        val stan: Switch,
        val unlockfps: Switch,
        val rastyag: Switch,
        val ammo: Switch,
        val spotlight: Switch,
        val traser: Switch,
        val delcarsnowSwitch: Switch,
        val serverSwitch: SwitchCompat,
        val banners: Switch,
        val autoProcess: Switch,
        val videoPleer: Switch
    )

    /**
     * Assigned only in loadStates and read by bindListeners.
     */
    private lateinit var switches: Switches
    private var file: File? = null

    /**
     * Call this before bindListeners. Once listeners are attached, any isChecked assignment here
     * that changes a switch's state would fire its listener and write the value back.
     */
    fun loadStates(file: File, s: Switches) {
        this.file = file
        switches = s

        s.sounds.isChecked = loadStatesOn(file, "iKolokol")
        s.run.isChecked = loadStatesOn(file, "iFastSprint")
        s.short.isChecked = loadStatesOn(file, "iShortCMD")
        s.shtraf.isChecked = loadStatesOn(file, "iAntiShtraf")
        s.drift.isChecked = loadStatesOn(file, "iDrift")
        s.fpsup.isChecked = loadStatesOn(file, "iFpsUp")
        // Hitbox shows as on only when the stored key is 1 and isPremium also returns true.
        s.hitbox.isChecked = loadStatesOn(file, "iHitBox") && isPremium()
        s.hpbar.isChecked = loadStatesOn(file, "iHPBar")
        s.summer.isChecked = loadStatesOn(file, "iSummer")
        s.time.isChecked = loadStatesOn(file, "iTime")
        s.stan.isChecked = loadStatesOn(file, "iStan")
        s.unlockfps.isChecked = loadStatesOn(file, "iUnlockFPS")
        s.rastyag.isChecked = loadStatesOn(file, "iAspectRatio")
        s.spotlight.isChecked = loadStatesOn(file, "iSpotlight")
        s.traser.isChecked = loadStatesOn(file, "iTracer")
        s.delcarsnowSwitch.isChecked = loadStatesOn(file, "iDelCarSnow")
        s.serverSwitch.isChecked = loadStatesOn(file, "isServer")
        s.banners.isChecked = loadStatesOn(file, "iBanners")
        s.autoProcess.isChecked = loadStatesOn(file, "iAutoProcess")
        s.videoPleer.isChecked = loadStatesOn(file, "iVideoPleer")
        // Ammo is restored from the DamageInformer enabled value in the config rather than from
        // the key file. For example, "1" parses to 1.0 and checks the switch, while "0", text that
        // is not a number, or a missing config leaves it unchecked.
        s.ammo.isChecked = readIniValue("DamageInformer", "enabled")?.toDoubleOrNull()?.let { !it.isInfinite() && !it.isNaN() && it != 0.0 } == true

        if (!isPremium()) s.hitbox.isChecked = false

        // Применяем начальное состояние hpbar к конфигу
        writeIniValue("tags", "enabled", if (s.hpbar.isChecked) "1" else "0")
    }

    /**
     * A key counts as on only when readKeyValue returns exactly 1; any other result, such as 0 or
     * 2, reads as off.
     */
    private fun loadStatesOn(file: File, key: String): Boolean {
        return settingsRepo.readKeyValue(file, key) == 1
    }

    /**
     * Writes go to the file passed here, not the one stored by loadStates. Each listener saves the
     * new state under the key that loadStates reads for that switch, except ammo.
     */
    fun bindListeners(file: File) {
        val s = switches
        s.sounds.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iKolokol", v) }
        s.run.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iFastSprint", v) }
        s.short.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iShortCMD", v) }
        s.shtraf.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iAntiShtraf", v) }
        s.time.setOnCheckedChangeListener { _, v ->
            settingsRepo.writeKeyValue(file, "iTime", v)
            // Runs after the value is saved and hands the new state to the owner's callback.
            onTimeServiceToggle(v)
        }
        s.drift.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iDrift", v) }
        s.fpsup.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iFpsUp", v) }
        s.serverSwitch.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "isServer", v) }
        s.hitbox.setOnCheckedChangeListener { _, v ->
            if (isPremium()) {
                settingsRepo.writeKeyValue(file, "iHitBox", v)
            } else {
                // For a non-premium user, nothing is written. Switching on is undone, which
                // re-enters this listener with v false and does nothing more. After that,
                // onPremiumRequested is called.
                if (v) {
                    s.hitbox.isChecked = false
                    onPremiumRequested()
                }
            }
        }
        s.hpbar.setOnCheckedChangeListener { _, v ->
            settingsRepo.writeKeyValue(file, "iHPBar", v)
            // Keeps the config's tags enabled value in step with hpbar, as loadStates does on
            // load.
            writeIniValue("tags", "enabled", if (v) "1" else "0")
        }
        s.summer.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iSummer", v) }
        s.stan.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iStan", v) }
        s.unlockfps.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iUnlockFPS", v) }
        s.rastyag.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iAspectRatio", v) }
        s.spotlight.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iSpotlight", v) }
        s.traser.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iTracer", v) }
        s.delcarsnowSwitch.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iDelCarSnow", v) }
        s.banners.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iBanners", v) }
        s.autoProcess.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iAutoProcess", v) }
        s.videoPleer.setOnCheckedChangeListener { _, v -> settingsRepo.writeKeyValue(file, "iVideoPleer", v) }
        s.ammo.setOnCheckedChangeListener { _, v ->
            writeIniValue("DamageInformer", "enabled", if (v) "1" else "0")
            // loadStates restores ammo from the DamageInformer value, not from this key.
            settingsRepo.writeKeyValue(file, "iInfiniteAmmo", v)
        }
    }

    private fun isPremium(): Boolean {
        // The path is resolved under the parent of filesDir, and the file is read again on every
        // call. A missing file means not premium; otherwise the trimmed text must be exactly
        // Premium.
        val statusFile = File(context.filesDir.parentFile, "files/NEIZZIR/status.txt")
        return statusFile.exists() && statusFile.readText().trim() == "Premium"
    }

    private fun readIniValue(section: String, key: String): String? {
        // Returns null when getConfigFile gives null, and callers treat that as off.
        val cfg = settingsRepo.getConfigFile() ?: return null
        return settingsRepo.readString(cfg, section, key)
    }

    private fun writeIniValue(section: String, key: String, value: String) {
        // When there is no config file, the write is skipped without any error.
        val cfg = settingsRepo.getConfigFile() ?: return
        settingsRepo.writeValue(cfg, section, key, value)
    }
}
