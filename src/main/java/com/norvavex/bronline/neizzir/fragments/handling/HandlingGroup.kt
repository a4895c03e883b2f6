/*
 * Defines a fixed set of seven handling groups, each carrying a user-facing title string.
 */
package com.norvavex.bronline.neizzir.fragments.handling

enum class HandlingGroup(val title: String) {
    BODY("Масса и кузов"),
    TRACTION("Сцепление"),
    ENGINE("Двигатель и коробка"),
    BRAKES("Тормоза и руль"),
    SUSPENSION("Подвеска"),
    MISC("Прочее"),
    FLAGS("Флаги")
}
