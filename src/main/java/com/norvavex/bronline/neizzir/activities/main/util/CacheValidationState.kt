/*
 * Validation outcomes, each with a flag saying whether that outcome still permits launching.
 */
package com.norvavex.bronline.neizzir.activities.main.util

enum class CacheValidationState(val allowsLaunch: Boolean) {
    VALID(true),
    LOCAL_NEWER(true),
    HISTORICAL_VALID(true),
    OUTDATED(false),
    INVALID(false),
    NETWORK_UNVERIFIED(true)
}
