package com.norvavex.bronline

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildPipelineTest {
    @Test
    fun resourcesComeFromTheBuiltApk() {
        assertEquals("NEIZZIR", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
