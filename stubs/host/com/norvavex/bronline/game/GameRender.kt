// Stand-in for the game engine's model and texture renderer (GameRender): the engine is not
// rebuilt here, so every request is answered with a plain placeholder bitmap of the asked id.
package com.norvavex.bronline.game

import android.graphics.Bitmap
import android.graphics.Color

class GameRender private constructor() {

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun RequestRender(
        type: Int, id: Int, model: Int, color: Int, color2: Int,
        rotX: Float, rotY: Float, rotZ: Float, zoom: Float,
        callback: (Int, Bitmap?) -> Unit
    ) = callback(id, placeholder(Color.rgb(90, 120, 200)))

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun RequestTexture(name: String, id: Int, callback: (Int, Bitmap?) -> Unit) =
        callback(id, placeholder(Color.rgb(200, 150, 60)))

    private fun placeholder(color: Int): Bitmap =
        Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    companion object {
        private const val SIZE = 64
        private val instance = GameRender()

        @JvmStatic
        fun getInstance() = instance
    }
}
