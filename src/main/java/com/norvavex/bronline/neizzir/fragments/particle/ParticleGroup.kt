/*
 * Names the sections that particle columns belong to, each with a display title; ParticleIcons
 * uses the group to pick a fallback accent color.
 */
package com.norvavex.bronline.neizzir.fragments.particle

enum class ParticleGroup(
    val title: String
) {
    COLOR("Цвет"),
    SIZE("Размер и время жизни"),
    BRIGHTNESS("Яркость"),
    ALPHA("Прозрачность"),
    MOTION("Движение"),
    ROTATION("Вращение"),
    ANIMATION("Анимация текстуры"),
    RANDOM("Случайный разброс"),
    TEXTURE("Текстура, ветер, дальность"),
    FLAGS("Флаги")
}
