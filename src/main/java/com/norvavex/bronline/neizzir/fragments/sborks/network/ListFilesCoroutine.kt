package com.norvavex.bronline.neizzir.fragments.sborks.network

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

/** Возвращает [JSONArray] со списком файлов в папке. */
suspend fun CoroutineScope.listFilesInFolder(folderName: String): JSONArray =
    SborksApi.withApiMirrors(build = ListFilesRequest(folderName), handle = ListFilesResponse())
