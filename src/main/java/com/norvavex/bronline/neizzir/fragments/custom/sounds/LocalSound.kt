/*
 * Holds a stored sound's id, category, name, inspected audio info and byte count.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

data class LocalSound(val id: String, val category: SoundCategory, val name: String, val info: SoundInfo, val bytes: Long)
