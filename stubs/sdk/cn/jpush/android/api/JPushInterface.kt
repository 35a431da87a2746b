// Stand-in for the JPush SDK (a push service, not served here): remembers the alias it is given.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    private var debug = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun init(context: Context) {
        if (debug) Log.d("JPush", "init ${context.packageName}")
    }

    /** Saves [alias] in SharedPreferences "jpush" under "alias". */
    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String?) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).commit()
        if (debug) Log.d("JPush", "setAlias #$sequence $alias")
    }
}
