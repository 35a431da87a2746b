/*
 * The activity sets up the USB and general printers and shows GuideFragment, downloads goods and
 * syncs orders unless offline sales are flagged, starts the heartbeat, and initialises face
 * payment. Observers registered in callback() swap fragments by a numeric status, turn submitted
 * face auth info into a payment through the settle model, and sync orders after each pay result.
 * One ResultCallback drives a modal paying popup for both payment and status re-queries. The
 * face-pay SDK is released in onDestroy.
 */
package com.zalsano.selecahsier.activity

import android.view.Gravity
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.hjq.xtoast.XToast
import com.lxj.xpopup.XPopup
import com.zalsano.general.base.BaseActivity
import com.zalsano.general.utils.Logger
import com.zalsano.general.utils.ResultCallback
import com.zalsano.general.utils.ToastUtil
import com.zalsano.general.utils.printer.Printer
import com.zalsano.general.utils.printer.USBPrintUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.ActivityMainBinding
import com.zalsano.selecahsier.view.dialog.PayingDialog
import com.zalsano.selecahsier.view.fragment.CartFragment
import com.zalsano.selecahsier.view.fragment.GuideFragment
import com.zalsano.selecahsier.view.fragment.PayResultFragment
import com.zalsano.selecahsier.view.fragment.SettingFragment
import com.zalsano.selecahsier.viewmodel.GoodsViewModel
import com.zalsano.selecahsier.viewmodel.MainViewModel
import com.zalsano.selecahsier.viewmodel.PayViewModel
import com.zalsano.selecahsier.viewmodel.SettleViewModel
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace
import kotlinx.coroutines.launch

class MainActivity : BaseActivity<ActivityMainBinding>() {

    private val mainViewModel by viewModels<MainViewModel>()
    private val goodsViewModel by viewModels<GoodsViewModel>()
    private val payViewModel by viewModels<PayViewModel>()
    private val settleViewModel by viewModels<SettleViewModel>()
    private var downloadToast: XToast<XToast<*>>? = null

    /**
     * The popup ignores back presses and outside touches, so it closes only through
     * payingResultCallback or the dialog's own cancel action.
     */
    private val payingLoading by lazy {
        XPopup.Builder(this@MainActivity).dismissOnBackPressed(false)
            .dismissOnTouchOutside(false).asCustom(payDialog)
    }

    private val payDialog by lazy {
        // Cancelling first cancels the pending payment in the settle model, then asks whether to
        // keep querying; confirming starts a new status query that reports to the same callback.
        PayingDialog(this@MainActivity) {
            settleViewModel.cancelPay()
            XPopup.Builder(this).maxWidth(500).dismissOnTouchOutside(false).asConfirm(
                getString(R.string.tips), "暂未查询到支付结果，是否继续查询", "取消",
                "继续查询",
                {
                    payNewStatusQuery()
                },
                { },
                false
            ).show()
        }
    }
    /**
     * Shared by pay() and payNewStatusQuery(), so both flows show and hide the same popup.
     */
    private val payingResultCallback = object : ResultCallback {
        override fun before() {
            payingLoading.show()
        }

        override fun after() {
            payingLoading.dismiss()
        }

        override fun error(code: Int, errMsg: String, confirm: Boolean) {
            payingLoading.dismiss()
            // A confirm error lets the user start another status query instead of ending the flow;
            // any other error goes to the base activity's error handler.
            if (confirm) {
                XPopup.Builder(this@MainActivity).maxWidth(500)
                    .dismissOnTouchOutside(false).asConfirm(
                        getString(R.string.tips), errMsg, "取消", "继续查询",
                        {
                            payNewStatusQuery()
                        },
                        {},
                        false
                    ).show()
            } else {
                this@MainActivity.error(code, errMsg)
            }
        }

        override fun message(msg: String) {
            try {
                // A message with a dash updates the open dialog in two parts, e.g. "a-b" gives
                // setMessage("a", "b"), and any text after a second dash is dropped. A message
                // without a dash closes the popup and shows a success toast. Exceptions from
                // either branch are only printed.
                if (msg.contains("-")) {
                    val list = msg.split("-")
                    payDialog.setMessage(list[0], list[1])
                } else {
                    payingLoading.dismiss()
                    ToastUtil.showSuccess(this@MainActivity, msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun init() {
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // 初始化USB打印机
        USBPrintUtil.getInstance(this).init()
        // 初始化打印机
        Printer.init(this)
        // Printers are initialised before the first fragment is shown, and the download and
        // heartbeat start after it.
        replace(GuideFragment())
        download()

        mainViewModel.heartDetect()
        // 初始化人脸支付
        initWxPay()
    }

    private fun initWxPay() {
        WxPayFace.getInstance().initWxpayface(this, object : IWxPayfaceCallback() {
            override fun response(info: MutableMap<Any, Any>?) {
                if (info == null) {
                    Logger.d("初始化返回为空")
                    return
                }

                val returnCode: Any? = info["return_code"]
                val returnMsg: Any? = info["return_msg"]
                // Only a return_code equal to "SUCCESS" enables TTS; null info or any other code
                // is only logged.
                if (returnCode != null && returnCode == "SUCCESS") {
                    Logger.i("初始化成功")
                    payViewModel.enableTts()
                } else {
                    Logger.e("初始化失败")
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // 在不用时别忘记执行反初始化操作
        WxPayFace.getInstance().releaseWxpayface(this)
    }

    override fun getViewBinding() = ActivityMainBinding::class.java

    override fun callback() {
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. Each emission closes
            // the download toast, and a non-empty string is shown as an error.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                goodsViewModel.downloadFinish.collect {
                    downloadToast?.cancel()
                    if (it.isNotEmpty()) {
                        ToastUtil.showError(this@MainActivity, it)
                    }
                }
            }
        }
        // 人脸信息提交后会走这里
        payViewModel.authInfoLiveData.observe(this) {
            // Auth info that arrives after the settle screen has closed is ignored, so no payment
            // is started.
            if(!settleViewModel.showSettle){ // 结算界面已关闭
                return@observe
            }
            it?.let { authStr ->
                payViewModel.doFaceRecognize(authStr) { res ->
                    // 提交结算
                    settleViewModel.pay(res["face_code"].toString(), callback = payingResultCallback)
                }
            }
        }


        // 碎片切换
        mainViewModel.fragmentStatus.observe(this) {
            // Statuses 1 to 4 map to guide, cart, pay result and settings; any other value keeps
            // the current fragment. Each switch builds a new fragment instance.
            when (it) {
                1 -> replace(GuideFragment())
                2 -> replace(CartFragment())
                3 -> replace(PayResultFragment())
                4 -> replace(SettingFragment())
            }
        }
        // 数据同步
        settleViewModel.payResult.observe(this) {
            mainViewModel.syncOrder()
        }
    }

    private fun payNewStatusQuery() {
        settleViewModel.payNewStatusQuery(payingResultCallback)
    }

    private fun replace(fragment: Fragment) {
        // commit() schedules the transaction rather than running it at once.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
            .commit()
    }

    override fun addListener() {
    }

    private fun download() {
        // When the "offLines_sales" flag is true, neither the goods download nor the order sync
        // runs at startup.
        val offLinesOrderStatus = mKv.decodeBool("offLines_sales", false)
        if (offLinesOrderStatus) {
            // 当前断网状态直接终止执行后续数据下载
            return
        }
        getGoods()
        mainViewModel.syncOrder()
    }


    private fun getGoods() {
        val toast = XToast<XToast<*>>(this)
        toast.setContentView(R.layout.toast_layout).setGravity(
            Gravity.CENTER
        ).setDuration(0).setOutsideTouchable(false).setBackgroundDimAmount(0.5f).setText(
            R.id.tipText,
            resources.getString(R.string.updating)
        )
        // Kept so the downloadFinish collector in callback() can cancel this toast.
        downloadToast = toast
        toast.show()
        goodsViewModel.getGoodsFile(resultCallback)
        mainViewModel.downloadActive()
    }
}
