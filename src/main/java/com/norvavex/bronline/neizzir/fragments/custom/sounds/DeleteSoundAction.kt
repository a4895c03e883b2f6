/*
 * Deletes a local sound through the controller's repository, then refreshes the controller once
 * the deletion returns.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

class DeleteSoundAction(
    private val controller: SoundCustomizationController,
    private val item: LocalSound
) {
    suspend operator fun invoke() {
        controller.repository.delete(item)
        controller.refresh()
    }
}
