package com.norvavex.bronline.launcher.network

/** The game's data server for the screens that fetch their own data: the catalogue server [Api]. */
class DataService private constructor() {

    val apiService: Api by lazy { Api.main() }

    companion object {
        private val shared by lazy { DataService() }

        @JvmStatic
        fun getInstance() = shared
    }
}
