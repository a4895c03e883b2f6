package com.norvavex.bronline.neizzir.fragments.handling

enum class HandlingGroup(val title: String) {
    BODY("Масса и кузов"),
    TRACTION(""),
    ENGINE("Двигатель и коробка"),
    BRAKES("Тормоза и руль"),
    SUSPENSION(""),
    MISC(""),
    FLAGS("")
}
