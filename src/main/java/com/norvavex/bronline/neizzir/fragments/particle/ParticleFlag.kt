/*
 * Lists particle flag bits with human-readable titles; each bit is a distinct power of two, so
 * flags combine into one integer, for example DRAW_OPAQUE or CYCLE_ANIM gives 0x0004 or 0x0040 =
 * 0x0044.
 */
package com.norvavex.bronline.neizzir.fragments.particle

enum class ParticleFlag(
    val bit: Int,
    val title: String
) {
    ZCHECK_FIRST(0x0001, "Проверка глубины при появлении"),
    ZCHECK_STEP(0x0002, "Проверка глубины на каждом шаге"),
    DRAW_OPAQUE(0x0004, "Непрозрачная отрисовка"),
    SCREEN_TRAIL(0x0008, "След на экране"),
    SPEED_TRAIL(0x0010, "След по скорости"),
    RAND_VERT_V(0x0020, "Случайный переворот текстуры"),
    CYCLE_ANIM(0x0040, "Зацикленная анимация"),
    DRAW_DARK(0x0080, "Тёмная отрисовка"),
    VERT_TRAIL(0x0100, "Вертикальный след"),
    DRAWTOP2D(0x0400, "Поверх экрана (2D)"),
    CLIPOUT2D(0x0800, "Обрезка за экраном (2D)"),
    ZCHECK_BUMP(0x1000, "Отскок от поверхности"),
    ZCHECK_BUMP_FIRST(0x2000, "Отскок при первом касании")
}
