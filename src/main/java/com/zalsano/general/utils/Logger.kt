/*
 * Logs to logcat under one fixed tag, and separately appends timestamped lines to one file per
 * tag.
 */
package com.zalsano.general.utils

import android.util.Log
import com.blankj.utilcode.util.Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private const val TAG = "selecahsier"

    /**
     * toString turns a null message into the text "null" instead of dropping it.
     */
    fun d(msg: String?) { Log.d(TAG, msg.toString()) }
    fun i(msg: String?) { Log.i(TAG, msg.toString()) }
    fun e(msg: String?) { Log.e(TAG, msg.toString()) }

    /** Appends a timestamped line to `<files dir or java.io.tmpdir>/logs/<tag>.log`; never throws. */
    @Synchronized
    fun printer(tag: String, text: Any?) {
        runCatching {
            // Without an app context, as when Utils was never set up, lines go under the JVM temp
            // directory.
            val dir = runCatching { Utils.getApp().filesDir }.getOrNull() ?: File(System.getProperty("java.io.tmpdir")!!)
            val file = File(dir, "logs/$tag.log").apply { parentFile?.mkdirs() }
            // @Synchronized keeps lines from interleaving; a new SimpleDateFormat per call avoids
            // sharing that non-thread-safe class.
            file.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())} $text\n")
        }
    }
}
