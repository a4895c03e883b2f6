package com.norvavex.bronline.neizzir.activities.hudeditor

/**
 * One touchscreen button of custom-touchscreen.json. [name] carries a "_deleted" suffix while the
 * button is hidden; [factor] is kept only to be written back unchanged.
 */
data class ButtonConfig(
    val factor: Float,
    var name: String,
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float
)
