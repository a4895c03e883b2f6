package com.norvavex.bronline.neizzir.fragments.sborks

/**
 * Explicit list update semantics for UI layer.
 */
internal enum class ListUpdateReason {
    INITIAL_LOAD,
    USER_ACTION,
    BACKGROUND_DATES_READY,
    DATA_REFRESH
}
