package com.norvavex.bronline.launcher

import android.app.Application

/** The application: its component injects the game screens. */
class App : Application() {
    companion object {
        @JvmStatic
        fun appComponent(): ApplicationComponent = applicationComponent
    }
}
