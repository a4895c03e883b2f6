// Stand-in for Firebase Remote Config (not served by any registry here): only the members the app
// calls. There is no config server, so a fetch succeeds with nothing new to activate.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseRemoteConfig private constructor() {
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}

/**
 * Gives the shared instance with no setup, whereas the library's Firebase.remoteConfig needs an
 * initialized default FirebaseApp.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

class FirebaseRemoteConfigFetchThrottledException(message: String) : Exception(message)
