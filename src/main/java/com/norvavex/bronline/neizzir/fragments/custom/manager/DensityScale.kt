package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Converts a dp value to pixels using the given screen density. */
internal class DensityScale internal constructor(private val density: Float) : (Int) -> Int {

    /**
     * Truncates toward zero, so 3 dp at density 2.75 gives 8 px, not 9.
     */
    override operator fun invoke(dp: Int): Int = (dp * density).toInt()
}
