package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.CoroutineScope

/**
 * Существует ли папка на сервере **и** свежая ли она (моложе 2 суток).
 * Два GET-запроса подряд; второй делается только если папка существует.
 */
suspend fun CoroutineScope.isNewFolder(folderName: String): Boolean {
    val exists = SborksApi.withApiMirrors(build = ExistsRequest(folderName), handle = ExistsResponse())
    // Returning early saves the second request; a folder that doesn't exist is never new.
    if (!exists) return false
    return SborksApi.withApiMirrors(build = CreationDateRequest(folderName), handle = CreationDateResponse())
}
