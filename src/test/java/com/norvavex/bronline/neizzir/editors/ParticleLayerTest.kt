/*
 * Checks ParticleRepository.layerForLaunch on a prepared particle.cfg text. Saved overrides are
 * laid into that text. Once the overrides are cleared, the next call gives back the prepared text
 * exactly and leaves no particle_applied.txt in NEIZZIR.
 */
package com.norvavex.bronline.neizzir.editors

import com.norvavex.bronline.neizzir.fragments.particle.ParticleColumn
import com.norvavex.bronline.neizzir.fragments.particle.ParticleOverrides
import com.norvavex.bronline.neizzir.fragments.particle.ParticleRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ParticleLayerTest {

    @Test
    fun editsAreLaidAtLaunchAndTakenBackOnceRemoved() {
        val context = RuntimeEnvironment.getApplication()
        // One FIRE row of 40 values of 10. The override is saved under lower-case fire, yet it
        // lands in this row, so effect names match whatever their case.
        val row = (listOf("FIRE") + List(40) { "10" }).joinToString(" ")
        val prepared = "; particle.cfg\n$row\n"

        ParticleRepository.store(context).save(ParticleOverrides().apply { put("fire", mapOf(ParticleColumn.RED to "200")) })
        val launched = ParticleRepository.layerForLaunch(context, prepared)
        assertEquals("200", launched.lines()[1].split(' ')[ParticleColumn.RED.index])

        ParticleRepository.store(context).save(ParticleOverrides())
        assertEquals(prepared, ParticleRepository.layerForLaunch(context, launched))
        assertFalse(File(context.filesDir, "NEIZZIR/particle_applied.txt").exists())
    }
}
