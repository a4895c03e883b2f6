package com.norvavex.bronline.launcher.viewmodel

import androidx.lifecycle.ViewModel

/** The game activity's state: the texture folder (astc or etc2) that the device's GPU reads. */
class MainActivityViewModel : ViewModel() {
    var currentArchitectureFolder: String? = null
        private set

    fun setCurrentArchitectureFolder(folder: String) {
        currentArchitectureFolder = folder
    }
}
