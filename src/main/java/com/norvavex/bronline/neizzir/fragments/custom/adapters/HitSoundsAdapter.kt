/*
 * Sound catalog for hit sounds: it forwards every argument to SoundCatalogAdapter unchanged and
 * fixes only the label "Звук".
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCatalogAdapter
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundPreviewPlayer
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import java.io.File

class HitSoundsAdapter(
    context: Context,
    items: List<RemoteCustomItem>,
    localFolderFor: (RemoteCustomItem) -> File,
    preview: SoundPreviewPlayer,
    onItemSelected: (RemoteCustomItem, File) -> Unit
) : SoundCatalogAdapter(
    context = context,
    items = items,
    localFolderFor = localFolderFor,
    preview = preview,
    "Звук",
    onItemSelected = onItemSelected
)
