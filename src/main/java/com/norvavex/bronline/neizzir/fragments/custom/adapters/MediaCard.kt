/*
 * Shared helpers for media cards. setAction turns a MaterialButton into one of the icon-only
 * states listed in Action. loadPreview chooses a local file or a CDN path, loads it at a width
 * capped at MAX_PREVIEW_WIDTH with a 4:3 height, and sets a click that opens a dialog from the
 * same source. clearPreview undoes both the load and the click, so adapters call loadPreview on
 * bind and clearPreview on recycle.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.widget.TooltipCompat
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.util.DialogUtils
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkImages
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.button.MaterialButton
import java.io.File

object MediaCard {
    private const val MAX_PREVIEW_WIDTH = 1080

    /**
     * Each state bundles an icon, a label used as content description and tooltip, background and
     * icon-tint hex colors, and an enabled flag. CHECKING and UNAVAILABLE are disabled.
     */
    enum class Action(
        val icon: Int,
        val label: String,
        val background: String,
        val tint: String,
        val enabled: Boolean
    ) {
        DOWNLOAD(R.drawable.neizzir20_ic_download, "Скачать", "#00E5CC", "#0A0A0F", true),
        UPDATE(R.drawable.neizzir_umbrella_ic_refresh, "Обновить", "#F59E0B", "#0A0A0F", true),
        DELETE(R.drawable.neizzir19_ic_delete, "Удалить", "#EF4444", "#FFFFFF", true),
        CHECKING(R.drawable.neizzir_ic_hourglass, "Проверка", "#2D2D35", "#808080", false),
        UNAVAILABLE(R.drawable.neizzir19_ic_close, "Недоступно", "#2D2D35", "#666666", false)
    }

    fun setAction(button: MaterialButton, action: Action) {
        // The text is cleared, so the label reaches users only through the content description and
        // tooltip.
        button.text = null
        button.setIconResource(action.icon)
        button.iconTint = ColorStateList.valueOf(Color.parseColor(action.tint))
        button.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(action.background))
        button.isEnabled = action.enabled
        button.contentDescription = action.label
        TooltipCompat.setTooltipText(button, action.label)
    }

    fun loadPreview(
        image: ImageView,
        localFile: File,
        cdnPath: String,
        title: String
    ) {
        val metrics = image.resources.displayMetrics
        val width = metrics.widthPixels.coerceAtMost(MAX_PREVIEW_WIDTH)
        // On a 1440 px wide screen this gives 1080 x 810. On a 720 px screen it gives 720 x 540.
        val height = width * 3 / 4
        // Whether the file exists is checked once per call, and the dialog uses the same source
        // that was loaded.
        if (localFile.exists()) {
            NetworkImages.loadFile(image, localFile, width, height, true)
            image.setOnClickListener {
                DialogUtils.showImageDialog(image.context, localFile, title)
            }
        } else {
            NetworkImages.loadCdn(image, cdnPath, width, height, true, 0, 0)
            image.setOnClickListener {
                // The dialog URL is built separately from loadCdn. Trimming the leading "/" makes
                // "/gunpuck/7/logo.jpgg" and "gunpuck/7/logo.jpgg" give the same URL.
                val url = NetworkRuntime.router.urlFor(
                    EndpointGroup.KOLSON,
                    "/api/fetch_file/${cdnPath.trimStart('/')}"
                )
                DialogUtils.showImageDialog(image.context, url.toString(), title)
            }
        }
    }

    fun clearPreview(image: ImageView) {
        NetworkImages.clear(image)
        // Removing the listener stops a recycled image from opening the previous item's dialog.
        image.setOnClickListener(null)
    }
}
