/*
 * Base for fragments on view binding: onCreateView inflates the binding without attaching it to
 * the container and returns its root, then onViewCreated runs init, addListener and callback in
 * that order.
 */
package com.zalsano.general.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.tencent.mmkv.MMKV
import com.zalsano.general.utils.ResultCallback
import com.zalsano.general.utils.ToastUtil

abstract class BaseFragment<VB : ViewBinding> : Fragment() {
    lateinit var mViewBinding: VB
    val mKv: MMKV = MMKV.defaultMMKV()

    val resultCallback: ResultCallback by lazy { LoadingCallback({ context }) { code, msg -> error(code, msg) } }

    abstract fun getViewBinding(): Class<VB>
    abstract fun init()
    abstract fun addListener()
    abstract fun callback()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mViewBinding = inflateBinding(getViewBinding(), inflater, container)
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        addListener()
        callback()
    }

    open fun error(code: Int, msg: String) {
        // isAdded guards requireContext, which throws once the fragment is detached; errors
        // arriving after that show no toast.
        if (isAdded) ToastUtil.showError(requireContext(), msg)
    }
}
