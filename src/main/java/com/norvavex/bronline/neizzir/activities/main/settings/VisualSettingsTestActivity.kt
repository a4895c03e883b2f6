/*
 * Loads the menu layout and keeps its own visual-test.ini in internal storage, then connects the
 * views to VisualSettingsBinder. onResume refreshes the binder each time the screen returns.
 */
package com.norvavex.bronline.neizzir.activities.main.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norvavex.bronline.R
import java.io.File

class VisualSettingsTestActivity : AppCompatActivity()  {

    private lateinit var binder: VisualSettingsBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.neizzir20_fragment_menu)

        val settingsFile = File(filesDir, "visual-test.ini")

        // Defaults are written only on the first launch, so later edits stay in the file.
        if (!settingsFile.exists()) {
            IniFile.update(settingsFile) { document ->
                SettingsDefaults.mergeSettings(document)
            }
        }

        binder = VisualSettingsBinder(
            findViewById(android.R.id.content),
            SettingsRepository(this),
            settingsFile
        )
    }

    override fun onResume() {
        super.onResume()
        // onCreate always runs before onResume, so the lateinit binder is set by this point.
        binder.refresh()
    }
}
