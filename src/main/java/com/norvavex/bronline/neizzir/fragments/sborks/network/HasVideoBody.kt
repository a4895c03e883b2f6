package com.norvavex.bronline.neizzir.fragments.sborks.network

import android.net.Uri

/** Есть ли на сервере видео сборки; при любой ошибке — false. */
internal suspend fun hasVideoBody(folderName: String): Boolean =
    runCatching {
        // Leaves [ and ] unescaped in the folder segment. Any thrown error yields false.
        val segment = Uri.encode(folderName, "[]")
        val url = "download2/$segment/NEIZZIR/video.mp4"
        SborksApi.contentExists(url)
    }.getOrDefault(false)
