/*
 * Passes the context and drift setting straight to the handling repository's launch-time apply
 * step.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.handling.HandlingRepository

object DriftManager {
    fun apply(context: Context, iDrift: Int) {
        HandlingRepository.applyForLaunch(context, iDrift)
    }
}
