/*
 * Installs CatchHandler as the default handler for uncaught exceptions, then initialises
 * InitalTools at application start.
 */
package com.zalsano.selecahsier

import android.app.Application
import com.zalsano.general.base.CatchHandler
import com.zalsano.selecahsier.utils.InitalTools

class MyApp: Application() {

    override fun onCreate() {
        super.onCreate()

        Thread.setDefaultUncaughtExceptionHandler(CatchHandler(this))

        InitalTools.init(this)
    }
}
