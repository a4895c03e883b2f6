/*
 * Resolves a drawable resource id for each HandlingColumn and a `#RRGGBB` colour string for each
 * HandlingGroup, so a column's icon and its group's colour are looked up independently. Both are
 * `when` expressions over enums with no else branch, so adding a constant to either enum without a
 * matching branch here stops compilation instead of silently falling back.
 */
package com.norvavex.bronline.neizzir.fragments.handling

import com.norvavex.bronline.R

/** Значки колонок и цвета групп редактора handling. */
internal object HandlingIcons {

    /** Значок колонки. */
    fun icon(column: HandlingColumn): Int = when (column) {
        // Each branch yields an R.drawable int, usable wherever an Android drawable resource id is
        // expected.
        HandlingColumn.MASS -> R.drawable.neizzir_ic_weight
        HandlingColumn.TURN_MASS -> R.drawable.neizzir_ic_rotate
        HandlingColumn.DRAG -> R.drawable.neizzir_ic_wind
        HandlingColumn.COM_X -> R.drawable.neizzir19_ic_horizontal
        HandlingColumn.COM_Y -> R.drawable.neizzir19_ic_target
        HandlingColumn.COM_Z -> R.drawable.neizzir19_ic_vertical
        HandlingColumn.SUBMERGED -> R.drawable.neizzir_ic_drop
        HandlingColumn.TRACTION_MULT -> R.drawable.neizzir_ic_wheel
        HandlingColumn.TRACTION_LOSS -> R.drawable.neizzir_ic_skid
        // TRACTION_BIAS, BRAKE_BIAS and SUSPENSION_BIAS all map to the balance icon, so an icon
        // alone does not identify a column.
        HandlingColumn.TRACTION_BIAS -> R.drawable.neizzir_ic_balance
        HandlingColumn.GEARS -> R.drawable.neizzir_ic_gearbox
        HandlingColumn.MAX_VELOCITY -> R.drawable.neizzir19_ic_speed
        HandlingColumn.ACCELERATION -> R.drawable.neizzir19_ic_flash
        HandlingColumn.INERTIA -> R.drawable.neizzir_ic_hourglass
        HandlingColumn.DRIVE_TYPE -> R.drawable.neizzir_ic_drivetrain
        HandlingColumn.ENGINE_TYPE -> R.drawable.neizzir_ic_fuel
        HandlingColumn.BRAKE_DECELERATION -> R.drawable.neizzir_ic_brake
        HandlingColumn.BRAKE_BIAS -> R.drawable.neizzir_ic_balance
        HandlingColumn.ABS -> R.drawable.neizzir19_ic_shield
        HandlingColumn.STEERING_LOCK -> R.drawable.neizzir_ic_handling
        HandlingColumn.SUSPENSION_FORCE -> R.drawable.neizzir_ic_spring
        // SUSPENSION_DAMPING and SUSPENSION_HIGH_SPEED share the same wave drawable.
        HandlingColumn.SUSPENSION_DAMPING -> R.drawable.neizzir_ic_wave
        HandlingColumn.SUSPENSION_HIGH_SPEED -> R.drawable.neizzir_ic_wave
        HandlingColumn.SUSPENSION_UPPER -> R.drawable.neizzir_ic_limit_up
        HandlingColumn.SUSPENSION_LOWER -> R.drawable.neizzir_ic_limit_down
        HandlingColumn.SUSPENSION_BIAS -> R.drawable.neizzir_ic_balance
        HandlingColumn.ANTI_DIVE -> R.drawable.neizzir19_ic_car
        HandlingColumn.SEAT_OFFSET -> R.drawable.neizzir20_ic_user_simple
        HandlingColumn.COLLISION_DAMAGE -> R.drawable.neizzir19_ic_damage
        HandlingColumn.MONETARY -> R.drawable.neizzir_shop_ic_coins
        // Front and rear lights share one icon, as do MODEL_FLAGS and HANDLING_FLAGS below.
        HandlingColumn.FRONT_LIGHTS -> R.drawable.neizzir19_ic_lightbulb
        HandlingColumn.REAR_LIGHTS -> R.drawable.neizzir19_ic_lightbulb
        HandlingColumn.ANIM_GROUP -> R.drawable.neizzir19_ic_run
        HandlingColumn.MODEL_FLAGS -> R.drawable.neizzir_ic_flag
        HandlingColumn.HANDLING_FLAGS -> R.drawable.neizzir_ic_flag
    }

    /** Цвет группы в виде `#RRGGBB`. */
    fun color(group: HandlingGroup): String = when (group) {
        // Values are returned exactly as written: a leading `#` plus six hex digits, with no
        // conversion to a colour int here.
        HandlingGroup.BODY -> "#06B6D4"
        HandlingGroup.TRACTION -> "#22C55E"
        HandlingGroup.ENGINE -> "#F59E0B"
        HandlingGroup.BRAKES -> "#EC4899"
        HandlingGroup.SUSPENSION -> "#8B5CF6"
        HandlingGroup.MISC -> "#0EA5E9"
        HandlingGroup.FLAGS -> "#808080"
    }
}
