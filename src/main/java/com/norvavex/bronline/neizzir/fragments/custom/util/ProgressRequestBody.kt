/*
 * Streams a file into an OkHttp request in 8192-byte chunks and reports the running byte count
 * against the file length after each chunk is written.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * RequestBody с отслеживанием прогресса загрузки.
 */
class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val progressCallback: (loaded: Long, total: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val totalLength = contentLength()
        val buffer = ByteArray(8192)
        // The count starts at zero on every writeTo call, so progress starts over if the body is
        // written again.
        var bytesRead: Long = 0

        FileInputStream(file).use { inputStream ->
            var len: Int
            while (inputStream.read(buffer).also { len = it } != -1) {
                sink.write(buffer, 0, len)
                bytesRead += len
                // Called once per chunk on the writing thread; a 20000-byte file reports 8192,
                // 16384 and then 20000.
                progressCallback(bytesRead, totalLength)
            }
        }
    }
}
