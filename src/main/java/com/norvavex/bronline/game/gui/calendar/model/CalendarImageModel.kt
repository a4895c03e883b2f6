/*
 * Holds one calendar image entry, with an optional render attachment and a CDN image type that
 * defaults to VEHICLE.
 */
package com.norvavex.bronline.game.gui.calendar.model

import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import com.norvavex.bronline.game.core.extension.empty

data class CalendarImageModel(
    val id: Int = 0,
    val render: CalendarRenderAttachment? = null,
    val imageName: String = String.empty(),
    val name: String = String.empty(),
    val imageType: ImageTypePathInCDNEnum = ImageTypePathInCDNEnum.VEHICLE
)
