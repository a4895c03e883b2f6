/*
 * Outcome of a Remote Config fetch: success or error.
 */
package com.norvavex.bronline.game.core.utils.remoteconfig

/** How a Remote Config fetch ended. */
enum class FirebaseRemoteConfigStatusEnum {
    SUCCESS,
    ERROR,
}
