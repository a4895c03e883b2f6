package com.norvavex.bronline.neizzir.activities.main.explorer

import android.app.Activity

/**
 * State of the launcher's in-app file browser, which takes the back button while it is open.
 * Nothing in the launcher opens it at present, so it is never active.
 */
object InternalFileExplorer {
    @Volatile
    private var active = false

    fun isActive(): Boolean = active

    /** True when the browser consumed the back press; false hands it back to the activity. */
    fun handleBack(activity: Activity): Boolean = false

    fun deactivate() {
        active = false
    }
}
