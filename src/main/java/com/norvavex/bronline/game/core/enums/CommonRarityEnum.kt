/*
 * Reward rarity, with codes from 0 (common) up to 4 (legendary).
 */
package com.norvavex.bronline.game.core.enums

/** The rarity of a reward; [value] is its code. */
enum class CommonRarityEnum(val value: Int) {
    COMMON(0),
    UNCOMMON(1),
    RARE(2),
    EPIC(3),
    LEGENDARY(4),
}
