package com.norvavex.bronline.neizzir.fragments.sborks.util

import android.content.Context

import coil.ImageLoader

import com.norvavex.bronline.neizzir.network.NetworkRuntime

/**
 * Доступ к общему Coil [ImageLoader] приложения.
 */
object CoilProvider {

    /**
     * Возвращает общий [ImageLoader] из [NetworkRuntime].
     */
    fun get(context: Context): ImageLoader {
        // Every caller gets the same NetworkRuntime loader instance, whichever context it passes.
        return NetworkRuntime.imageLoader
    }
}
