/*
 * Downloads one build file through the shared network router's KOLSON endpoint group. It turns
 * cumulative progress into deltas for the caller and then checks the file on disk.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.network

import android.net.Uri

import com.norvavex.bronline.neizzir.network.DownloadSpec
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import java.io.File
import java.io.IOException

/**
 * Скачать один файл в [outFile]. Колбэк [onChunk] получает прирост прочитанных байт
 * с прошлого отчёта. Бросает ошибку загрузки или IOException при неполном файле.
 */
internal suspend fun downloadFileBody(
    expectedSize: Long,
    relativePath: String,
    outFile: File,
    onChunk: (Int) -> Unit,
) {
    // Zero or negative sizes are rejected before any request is made.
    if (expectedSize <= 0) {
        throw IOException("Пустой файл в списке сборки: $relativePath")
    }
    var reportedBytes = 0L
    val result = NetworkRuntime.router.download(
        group = EndpointGroup.KOLSON,
        path = "/download2/" + Uri.encode(relativePath.trimStart('/'), "/"),
        spec = DownloadSpec(destination = outFile, expectedSize = expectedSize, resume = false),
    ) { progress ->
        val delta = progress.downloadedBytes - reportedBytes
        // Progress reports are cumulative, so reports of 100 then 250 bytes yield deltas of 100
        // and 150.
        reportedBytes = progress.downloadedBytes
        if (delta != 0L) onChunk(delta.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
    }
    if (result is NetworkResult.Failure) {
        throw result.cause ?: IOException(result.errors.joinToString())
    }
    // Even a result that is not a Failure is checked: the file must exist with exactly
    // expectedSize bytes.
    if (!outFile.isFile || outFile.length() != expectedSize) {
        throw IOException("Файл скачан не полностью: $relativePath")
    }
}
