package com.norvavex.bronline.launcher.network

/** The game's HTTP data: one [Api] on the main catalogue server, shared by the screens that fetch. */
class DataService private constructor() {
    val apiService: Api by lazy { Api.main() }

    companion object {
        private val shared by lazy { DataService() }

        @JvmStatic
        fun getInstance() = shared
    }
}
