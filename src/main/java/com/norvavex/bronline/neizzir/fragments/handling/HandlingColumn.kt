package com.norvavex.bronline.neizzir.fragments.handling

/**
 * Code string paired with its display label, in code order.
 */
private val LIGHTS = listOf(
    "0" to "Длинные",
    "1" to "Малые",
    "2" to "Большие",
    "3" to "Высокие",
)
