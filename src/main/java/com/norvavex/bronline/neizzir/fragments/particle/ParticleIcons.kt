/*
 * Maps each particle column to a drawable icon and a #RRGGBB accent color for display. Icons are
 * chosen column by column. Colors are chosen per channel for the red, green and blue columns and
 * otherwise by the column's ParticleGroup. Both lookups are pure and share no state.
 */
package com.norvavex.bronline.neizzir.fragments.particle

import androidx.annotation.DrawableRes
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.particle.ParticleColumn.*

object ParticleIcons {

    // The when has no else branch, so adding a ParticleColumn without listing it here stops
    // compilation; @DrawableRes marks the returned Int as a drawable resource id for lint.
    @DrawableRes
    fun icon(column: ParticleColumn): Int = when (column) {
        RED, GREEN, BLUE                   -> R.drawable.neizzir19_ic_palette
        FADE_RED, FADE_GREEN, FADE_BLUE    -> R.drawable.neizzir_ic_drop
        COLOR_VARIATION                    -> R.drawable.neizzir_ic_shuffle
        // Every timing column, namely FADE_TIME, INTENSITY_FADE_TIME, ALPHA_FADE_TIME, ANGLE_TIME
        // and Z_RADIUS_TIME, reuses the same clock icon.
        FADE_TIME                          -> R.drawable.neizzir19_ic_clock
        RADIUS                             -> R.drawable.neizzir19_ic_fullscreen
        EXPANSION                          -> R.drawable.neizzir_ic_grow
        LIFESPAN                           -> R.drawable.neizzir_ic_hourglass
        INTENSITY                          -> R.drawable.neizzir19_ic_sun
        INTENSITY_FADE_TIME                -> R.drawable.neizzir19_ic_clock
        INTENSITY_FADE                     -> R.drawable.neizzir_ic_decline
        ALPHA                              -> R.drawable.neizzir_ic_opacity
        ALPHA_FADE_TIME                    -> R.drawable.neizzir19_ic_clock
        ALPHA_FADE                         -> R.drawable.neizzir_ic_decline
        GRAVITY                            -> R.drawable.neizzir_ic_limit_down
        DRAG                               -> R.drawable.neizzir_ic_wind
        ANGLE                              -> R.drawable.neizzir_ic_angle
        ANGLE_TIME                         -> R.drawable.neizzir19_ic_clock
        ANGLE_CHANGE                       -> R.drawable.neizzir_ic_rotate
        Z_RADIUS                           -> R.drawable.neizzir19_ic_fullscreen
        Z_RADIUS_TIME                      -> R.drawable.neizzir19_ic_clock
        Z_RADIUS_CHANGE                    -> R.drawable.neizzir_ic_grow
        ROTATION_SPEED                     -> R.drawable.neizzir_ic_rotate
        ANIMATION_SPEED                    -> R.drawable.neizzir_ic_play
        FIRST_FRAME                        -> R.drawable.neizzir19_ic_rewind
        LAST_FRAME                         -> R.drawable.neizzir19_ic_forward
        // The four error columns and LIFESPAN_SHAPE share the shuffle icon with COLOR_VARIATION.
        POSITION_ERROR, VELOCITY_ERROR,
        EXPANSION_ERROR, ROTATION_ERROR,
        LIFESPAN_SHAPE                     -> R.drawable.neizzir_ic_shuffle
        TRAIL_LENGTH                       -> R.drawable.neizzir19_ic_tracer
        STRETCH_X                          -> R.drawable.neizzir19_ic_horizontal
        STRETCH_Y                          -> R.drawable.neizzir19_ic_vertical
        WIND                               -> R.drawable.neizzir_ic_wind
        CREATE_RANGE                       -> R.drawable.neizzir19_ic_target
        // This FLAGS resolves to ParticleColumn.FLAGS through the star import, unlike
        // ParticleGroup.FLAGS, which color names in full.
        FLAGS                              -> R.drawable.neizzir_ic_flag
    }

    /** Accent color of the column as a #RRGGBB string. */
    fun color(column: ParticleColumn): String = when (column) {
        // The channel columns are matched first, so FADE_RED returns #EF4444 like RED and never
        // reaches the group lookup.
        RED, FADE_RED     -> "#EF4444"
        GREEN, FADE_GREEN -> "#22C55E"
        BLUE, FADE_BLUE   -> "#3B82F6"
        else -> when (column.group) {
            // The inner when also has no else branch, so every ParticleGroup needs a color here;
            // MOTION reuses the green channel's color.
            ParticleGroup.COLOR      -> "#EC4899"
            ParticleGroup.SIZE       -> "#06B6D4"
            ParticleGroup.BRIGHTNESS -> "#EAB308"
            ParticleGroup.ALPHA      -> "#0EA5E9"
            ParticleGroup.MOTION     -> "#22C55E"
            ParticleGroup.ROTATION   -> "#8B5CF6"
            ParticleGroup.ANIMATION  -> "#F97316"
            ParticleGroup.RANDOM     -> "#F59E0B"
            ParticleGroup.TEXTURE    -> "#10B981"
            ParticleGroup.FLAGS      -> "#808080"
        }
    }
}
