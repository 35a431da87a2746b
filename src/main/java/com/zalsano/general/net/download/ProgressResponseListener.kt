/*
 * Receives the bytes read so far, the total length, and whether reading has finished.
 */
package com.zalsano.general.net.download

interface ProgressResponseListener {
    fun onResponseProgress(readByte: Long, contentLength: Long, done: Boolean)
}
