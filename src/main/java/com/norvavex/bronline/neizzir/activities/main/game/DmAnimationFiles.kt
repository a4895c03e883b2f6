package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File

/**
 * DM server mode plays without anim/ped.ani: disable() parks it beside itself, restore() puts it
 * back for normal mode. A ped.ani written again in the meantime wins over the parked copy.
 */
class DmAnimationFiles(externalFilesDir: File) {
    private val active = File(externalFilesDir, "anim/ped.ani")
    private val parked = File(externalFilesDir, "anim/ped.ani.dm")

    fun disable() {
        if (!active.exists()) return
        if (parked.exists()) parked.delete()
        if (!active.renameTo(parked)) active.delete()
    }

    fun restore() {
        if (!parked.exists()) return
        if (active.exists()) parked.delete() else parked.renameTo(active)
    }
}
