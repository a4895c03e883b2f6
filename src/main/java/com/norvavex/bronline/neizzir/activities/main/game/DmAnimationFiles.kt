package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File

/** Parks the game's anim/ped.ani while server (DM) mode runs and puts it back afterwards. */
class DmAnimationFiles(private val root: File) {
    private val active get() = File(root, "anim/ped.ani")
    private val parked get() = File(root, "anim/ped.ani.dm")

    fun disable() {
        if (!active.isFile) return
        parked.delete()
        active.renameTo(parked)
    }

    fun restore() {
        if (parked.isFile && !active.exists()) parked.renameTo(active)
    }
}
