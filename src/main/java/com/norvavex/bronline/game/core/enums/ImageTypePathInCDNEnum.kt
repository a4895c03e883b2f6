/*
 * Image categories. path names the category's archive file, which ImagesFromZip reads from app
 * storage.
 */
package com.norvavex.bronline.game.core.enums

/** The kinds of game images, each kept in its own folder of the image cache. */
enum class ImageTypePathInCDNEnum(val path: String) {
    ACCESSORY("accessory"),
    SKIN("skin"),
    ICON("icon"),
    BACKGROUND("background"),
    IMAGE("image"),
    VEHICLE("vehicle"),
}
