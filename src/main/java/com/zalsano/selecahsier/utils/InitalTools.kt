/*
 * Performs app startup setup of third-party SDKs: popup colour, MMKV storage, Bugly crash
 * reporting with its upgrade and patch settings, the Room database, TBS web kernel settings and
 * JPush. init takes a Context and calls each step in the order written.
 */
package com.zalsano.selecahsier.utils

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.lxj.xpopup.XPopup
import com.zalsano.general.room.DBHelper
import com.zalsano.general.utils.Logger
import com.zalsano.selecahsier.R
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.interfaces.BetaPatchListener
import com.tencent.mmkv.MMKV
import com.tencent.smtt.sdk.QbSdk

object InitalTools {

    fun init(context: Context) {
        XPopup.setPrimaryColor(R.color.main)
        // 初始化mmkv
        MMKV.initialize(context)
        // 初始化bugly
        Bugly.init(context, "YOUR_BUGLY_APP_ID", true)
        // Sets the Beta upgrade options right after Bugly.init has run.
        upgradeConfig(context)
        // 初始化room
        DBHelper.init(context, "javs_retail_db")

        // tbs内核加载设置
        val map = HashMap<String, Any>()
        // Both TBS loader flags are collected in the map and handed to initTbsSettings in one
        // call.
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)

        //极光推送
        // 关闭极光调试
        JPushInterface.setDebugMode(false)
        // Debug mode is switched off before the SDK is initialised.
        JPushInterface.init(context) //初始化sdk,
    }

    /**
     * 版本更新相关配置
     */
    private fun upgradeConfig(context: Context) {
        /**
         * 自动下载wifi
         */
        Beta.autoDownloadOnWifi = true
        // The listener only logs the patch path and the download and apply results. Download
        // progress and rollback callbacks do nothing.
        Beta.betaPatchListener = object : BetaPatchListener {
            override fun onPatchReceived(path: String) {
                Logger.d("补丁地址：$path")
            }

            override fun onDownloadReceived(current: Long, total: Long) {

            }

            override fun onDownloadSuccess(msg: String) {
                Logger.d("补丁下载成功：$msg")
            }

            override fun onDownloadFailure(msg: String) {
                Logger.d("补丁下载失败：$msg")
            }

            override fun onApplySuccess(msg: String) {
                Logger.d("补丁应用成功：$msg")
            }

            override fun onApplyFailure(msg: String) {
                Logger.d("补丁应用失败：$msg")
            }

            override fun onPatchRollback() {

            }
        }
    }
}
