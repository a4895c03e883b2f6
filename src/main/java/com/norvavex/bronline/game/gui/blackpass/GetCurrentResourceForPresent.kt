/*
 * Loads the preview image for a level award into an ImageView. It picks a 3D model render or a
 * texture request from the award's CDN type path. Both requests go to the GameRender singleton,
 * and their callbacks switch to the activity's UI thread before they touch the view. Each
 * delivered bitmap is also written into the caller-owned renderMap: renders are stored under
 * renderKey and textures under the texture string.
 */
package com.norvavex.bronline.game.gui.blackpass

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView
import com.norvavex.bronline.game.GameRender
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.model.remote.response.blackpass.LevelsInfo
import com.norvavex.bronline.game.model.remote.response.blackpass.getTypePathEnum

class GetCurrentResourceForPresent(
    private val activity: Activity
) {

    fun setCurrentBitmap(
        mainObj: LevelsInfo,
        currentImageView: ImageView,
        renderMap: MutableMap<String, Bitmap>,
        renderKey: String,
        alpha: Int? = null
    ) {
        // Accessories render with type 0 and color 3 at the default zoom. Skins use type 2 and
        // color 1. Every other type path falls back to a texture lookup by mainObj.texture.
        when (mainObj.getTypePathEnum()) {
            ImageTypePathInCDNEnum.ACCESSORY -> requestRender(currentImageView,
                0,
                mainObj.typeId,
                mainObj.awardId,
                3,
                mainObj.rotX,
                mainObj.rotY,
                mainObj.rotZ,
                renderMap = renderMap,
                renderKey = renderKey,
                alpha = alpha)
            // Skins pass an explicit zoom: 1 for award 5326 and 0.9 for any other award.
            ImageTypePathInCDNEnum.SKIN -> requestRender(
                currentImageView,
                2,
                mainObj.typeId,
                mainObj.awardId,
                1,
                mainObj.rotX,
                mainObj.rotY,
                mainObj.rotZ,
                if (mainObj.awardId == 5326) 1F else .9F,
                renderMap = renderMap,
                renderKey = renderKey,
                alpha = alpha
            )
            else -> requestTexture(currentImageView, mainObj.texture, mainObj.awardId, renderMap = renderMap)
        }
    }

    fun requestRender(
        currentImageView: ImageView,
        type: Int,
        id: Int,
        modelIt: Int,
        color: Int,
        rotXNullable: Float?,
        rotYNullable: Float?,
        rotZNullable: Float?,
        zoomNullable: Float? = .9f,
        renderMap: MutableMap<String, Bitmap>,
        renderKey: String,
        alpha: Int? = null
    ) {
        // Null rotations default to 20, 180 and 45, and a null zoom becomes 0.9. For example, an
        // accessory with no rotX renders at rotX 20.
        val rotX = rotXNullable ?: 20F
        val rotY = rotYNullable ?: 180F
        val rotZ = rotZNullable ?: 45F
        val zoom = zoomNullable ?: .9F

        // The single color value is sent for both colour arguments. The callback's id parameter
        // shadows the function's id and is unused.
        GameRender.getInstance().RequestRender(
            type, id, modelIt, color, color, rotX, rotY, rotZ, zoom
        ) { id, data ->
            activity.runOnUiThread {
                currentImageView.setImageBitmap(data)
                // With no alpha given, the new drawable is set fully opaque at 255; otherwise the
                // given 0–255 value is applied.
                if (alpha == null) {
                    currentImageView.drawable.alpha = 255
                } else {
                    currentImageView.drawable.alpha = alpha
                }
                // Throws if the renderer delivers a null bitmap, and this happens after the view
                // has already been updated.
                renderMap[renderKey] = data!!
            }
        }
    }

    fun requestTexture(
        currentImageView: ImageView,
        plateNum: String?,
        id: Int,
        renderMap: MutableMap<String, Bitmap>
    ) {
        // A null texture string sends no request, leaving the view and renderMap untouched.
        plateNum?.let {
            GameRender.getInstance().RequestTexture(
                it, id
            ) { _, data ->
                activity.runOnUiThread {
                    currentImageView.setImageBitmap(data)
                    // Fades the view itself to full opacity over 300 ms; the effect is only
                    // visible if the view's alpha was lowered before.
                    currentImageView.animate().alpha(1.0f).setDuration(300L)
                    // Here the key is the texture string, not a caller-supplied key, so awards
                    // sharing a texture overwrite the same entry.
                    renderMap[it] = data!!
                }
            }
        }
    }
}
