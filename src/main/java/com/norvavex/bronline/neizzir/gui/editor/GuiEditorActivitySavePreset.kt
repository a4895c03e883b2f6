package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun GuiEditorActivity.savePreset(
    name: String,
    onSaved: ((GuiPresetHandle) -> Unit)?,
) {
    val preset = GuiEditorPreset.create(
        name = name,
        baseBpcFingerprint = bpcRepository.sha256OrEmpty(),
        baseTextureFingerprint = textureRepository.sha256OrEmpty(),
        hudPatch = currentPatch,
        texturePatches = texturePatches.values.toList(),
    )

    // Saving runs on the IO dispatcher, and the result is then handled back in the caller's
    // context.
    val result = withContext(Dispatchers.IO) { savePresetResult(preset) }

    // Busy is cleared before either branch, so both success and failure release it.
    setBusy(false)
    result
        .onSuccess { saved ->
            sourcePreset = saved
            lastSavedPreset = saved
            refreshPresetList()
            toast("GUI пресет сохранен.")
            onSaved?.invoke(saved)
        }
        .onFailure { error -> showError("Не удалось сохранить пресет", error) }
}
