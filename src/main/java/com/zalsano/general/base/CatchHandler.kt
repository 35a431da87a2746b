package com.zalsano.general.base

import android.content.Context
import com.zalsano.general.utils.Logger

/** Logs an uncaught crash to the "crash" log, then hands it on to the previous default handler. */
class CatchHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler().let { if (it is CatchHandler) it.previous else it }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            Logger.e(e.message)
            Logger.printer("crash", "${context.packageName} [${t.name}]\n${e.stackTraceToString()}")
        } catch (_: Throwable) {
        }
        previous?.uncaughtException(t, e) ?: e.printStackTrace()
    }
}
