/*
 * Maps particle effect identifiers to Russian display titles through one read-only lookup table
 * built once with the object. Callers pass any effect name to title, which upper-cases it before
 * the lookup, so the table needs only upper-case keys. Names that are not in the table come back
 * unchanged. No state can change after initialization, so calls need no setup and no particular
 * order.
 */
package com.norvavex.bronline.neizzir.fragments.particle

/**
 * Singleton holder for the title table; it has no instances to create and no fields besides the
 * private map, so every caller sees the same titles.
 */
object ParticleNames {

    /**
     * Kotlin's uppercase() ignores the device locale, so lowercase or mixed-case input still
     * matches the table: "spark", "Spark" and "SPARK" all give "Искры". On a miss the original
     * argument is returned exactly as passed, not upper-cased, so "custom_fx" stays "custom_fx".
     * This makes the result usable as a label for effects the table does not know. The argument
     * must be non-null, but it may be empty; an empty name simply comes back as itself.
     */
    fun title(effect: String): String =
        TITLES[effect.uppercase()] ?: effect

    //Названия эффектов по имени в верхнем регистре.
    private val TITLES: Map<String, String> = mapOf(
        "SPARK" to "Искры",
        "SPARK_SMALL" to "Мелкие искры",
        "WATER_SPARK" to "Искры на воде",
        "WHEEL_DIRT" to "Грязь из-под колёс",
        "SAND" to "Песок из-под колёс",
        "WHEEL_WATER" to "Вода из-под колёс",
        "BLOOD" to "Кровь",
        "BLOOD_SMALL" to "Мелкие брызги крови",
        "BLOOD_SPURT" to "Струя крови",
        "DEBRIS" to "Обломки",
        "DEBRIS2" to "Обломки 2",
        "FLYERS" to "Летящий мусор",
        "WATER" to "Вода",
        "FLAME" to "Пламя",
        "FIREBALL" to "Огненный шар",
        "GUNFLASH" to "Вспышка выстрела",
        "GUNFLASH_NOANIM" to "Вспышка выстрела без анимации",
        "GUNSMOKE" to "Дым от выстрела",
        "GUNSMOKE2" to "Дым от выстрела 2",
        "CIGARETTE_SMOKE" to "Сигаретный дым",
        "SMOKE" to "Дым",
        "SMOKE_SLOWMOTION" to "Дым (замедленный)",
        "SNOWBALL_EXPLOSION" to "Взрыв снежка",
        "TEARGAS" to "Слезоточивый газ",
        "GARAGEPAINT_SPRAY" to "Краска в покрасочной",
        "SHARD" to "Осколки",
        "SPLASH" to "Всплеск",
        "CARFLAME" to "Пламя машины",
        "STEAM" to "Пар",
        "STEAM2" to "Пар 2",
        "STEAM_NY" to "Пар из люков",
        "STEAM_NY_SLOWMOTION" to "Пар из люков (замедленный)",
        "GROUND_STEAM" to "Пар от земли",
        "ENGINE_STEAM" to "Пар из двигателя",
        "RAINDROP" to "Капли дождя",
        "RAINDROP_SMALL" to "Мелкие капли дождя",
        "RAIN_SPLASH" to "Брызги дождя",
        "RAIN_SPLASH_BIGGROW" to "Крупные брызги дождя",
        "RAIN_SPLASHUP" to "Брызги дождя вверх",
        "WATERSPRAY" to "Водяная пыль",
        "WATERDROP" to "Капли воды",
        "BLOODDROP" to "Капли крови",
        "EXPLOSION_MEDIUM" to "Взрыв средний",
        "EXPLOSION_LARGE" to "Взрыв большой",
        "EXPLOSION_MFAST" to "Взрыв средний (быстрый)",
        "EXPLOSION_LFAST" to "Взрыв большой (быстрый)",
        "CAR_SPLASH" to "Всплеск от машины",
        "BOAT_SPLASH" to "Всплеск от лодки",
        "BOAT_THRUSTJET" to "Струя от винта лодки",
        "WATER_HYDRANT" to "Вода из гидранта",
        "WATER_CANNON" to "Водомёт",
        "EXTINGUISH_STEAM" to "Пар при тушении",
        "PED_SPLASH" to "Всплеск от человека",
        "PEDFOOT_DUST" to "Пыль из-под ног",
        "CAR_DUST" to "Пыль от машины",
        "HELI_DUST" to "Пыль от вертолёта",
        "HELI_ATTACK" to "Обстрел с вертолёта",
        "ENGINE_SMOKE" to "Дым двигателя",
        "ENGINE_SMOKE2" to "Дым двигателя 2",
        "CARFLAME_SMOKE" to "Дым горящей машины",
        "FIREBALL_SMOKE" to "Дым огненного шара",
        "PAINT_SMOKE" to "Дым краски",
        "TREE_LEAVES" to "Листья деревьев",
        "CARCOLLISION_DUST" to "Пыль при столкновении",
        "CAR_DEBRIS" to "Обломки машины",
        "BIRD_DEBRIS" to "Перья птиц",
        "HELI_DEBRIS" to "Обломки вертолёта",
        "EXHAUST_FUMES" to "Выхлопные газы",
        "RUBBER_SMOKE" to "Дым от шин",
        "BURNINGRUBBER_SMOKE" to "Дым горящих шин",
        "BULLETHIT_SMOKE" to "Дым от попадания пули",
        "GUNSHELL_FIRST" to "Гильза (первая)",
        "GUNSHELL" to "Гильзы",
        "GUNSHELL_BUMP1" to "Гильза: отскок 1",
        "GUNSHELL_BUMP2" to "Гильза: отскок 2",
        "ROCKET_SMOKE" to "Дым ракеты",
        "TEST" to "Тестовый эффект",
        "BIRD_FRONT" to "Птицы",
        "SHIP_SIDE" to "Борт корабля",
        "BEASTIE" to "Beastie",
        "RAINDROP_2D" to "Капли на экране",
        "HEATHAZE" to "Марево",
        "HEATHAZE_IN_DIST" to "Марево вдали",
        "STEAM_NITRO" to "Пар нитро",
        "EXPLOSION_SNOW" to "Снежный взрыв",
        "FIREWORK_START" to "Фейерверк: запуск",
        "FIREWORK_TRACE" to "Фейерверк: след",
        "FIREWORK_SPARK" to "Фейерверк: искры",
        "FIREWORK_EXTRA" to "Фейерверк: вспышка",
        "FIREWORK_FINAL" to "Фейерверк: финал"
    )
}
