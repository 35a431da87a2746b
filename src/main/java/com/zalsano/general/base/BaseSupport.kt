package com.zalsano.general.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.zalsano.general.utils.ResultCallback

/** Inflates a view binding class through its generated static inflate(inflater, parent, false). */
@Suppress("UNCHECKED_CAST")
internal fun <VB> inflateBinding(cls: Class<VB>, inflater: LayoutInflater, parent: ViewGroup?): VB =
    cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
        .invoke(null, inflater, parent, false) as VB

/** Shows a loading popup between before() and after(); error() closes it and hands on to onError. */
internal class LoadingCallback(
    private val context: () -> Context?,
    private val onError: (Int, String) -> Unit
) : ResultCallback {
    private var loading: BasePopupView? = null

    override fun before() {
        val ctx = context() ?: return
        loading?.dismiss()
        loading = XPopup.Builder(ctx).asLoading().also { it.show() }
    }

    override fun after() {
        loading?.dismiss()
        loading = null
    }

    override fun error(code: Int, errMsg: String, confirm: Boolean) {
        after()
        onError(code, errMsg)
    }
}
