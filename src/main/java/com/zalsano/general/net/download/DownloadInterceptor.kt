/*
 * Reports download progress: the interceptor swaps each response body for a wrapper whose source
 * counts bytes as the consumer reads and calls the listener after every read.
 */
package com.zalsano.general.net.download

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/** Wraps each response body so that reading it reports progress to [listener]. */
class DownloadInterceptor(private val listener: ProgressResponseListener) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        return response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }
}

private class ProgressResponseBody(
    private val body: ResponseBody,
    private val listener: ProgressResponseListener
) : ResponseBody() {
    /**
     * Created on the first source() call, so a single counting stream serves all reads.
     */
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            var total = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // The -1 end marker is not added, so total stays the byte count.
                if (read != -1L) total += read
                // Also called at the end of the stream, with done true; contentLength is -1 when
                // the server sent no length.
                listener.onResponseProgress(total, body.contentLength(), read == -1L)
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun source(): BufferedSource = source
}
