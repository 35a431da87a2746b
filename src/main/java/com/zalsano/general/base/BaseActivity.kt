/*
 * Base for activities built on view binding: subclasses name their binding class and fill in init,
 * addListener and callback, which onCreate runs in that order after setting the content view.
 */
package com.zalsano.general.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.tencent.mmkv.MMKV
import com.zalsano.general.utils.ResultCallback
import com.zalsano.general.utils.ToastUtil

abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {
    lateinit var mViewBinding: VB
    val mKv: MMKV = MMKV.defaultMMKV()

    val resultCallback: ResultCallback by lazy { LoadingCallback({ this }) { code, msg -> error(code, msg) } }

    abstract fun getViewBinding(): Class<VB>
    abstract fun init()
    abstract fun addListener()
    abstract fun callback()

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the binding's generated static inflate(LayoutInflater) by reflection; mViewBinding
        // is unset until here, so subclasses must not read it earlier.
        mViewBinding = getViewBinding().getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as VB
        setContentView(mViewBinding.root)
        init()
        addListener()
        callback()
    }

    open fun error(code: Int, msg: String) {
        if (!isFinishing) ToastUtil.showError(this, msg)
    }
}
