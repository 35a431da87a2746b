/*
 * Dialog where the user keys in a barcode on an on-screen keyboard, looks the goods up through
 * GoodsViewModel and hands the result to goodsCallback. Keyboard input is copied into barcodeEt,
 * and the action of type 0 sends the trimmed text to getGoodsByScan. The observer set in callback
 * passes each returned item on and then closes the dialog.
 */
package com.zalsano.selecahsier.view.dialog

import androidx.fragment.app.viewModels
import com.zalsano.general.base.BaseDialogFragment
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.utils.ToastUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.DialogBarcodeBinding
import com.zalsano.selecahsier.viewmodel.GoodsViewModel

/**
 * 扫码获取商品信息
 */
class BarcodeDialog(val goodsCallback: (CartGoodsBean) -> Unit) :
    BaseDialogFragment<DialogBarcodeBinding>() {

    private val goodsViewModel: GoodsViewModel by viewModels()
    override fun getViewBinding() = DialogBarcodeBinding::class.java

    override fun init() {

    }

    override fun addListener() {
        mViewBinding.closeBtn.setOnClickListener {
            dismiss()
        }

        // The first listener receives the whole entered text, so it replaces the field and moves
        // the cursor to the end.
        mViewBinding.keyBoardView.setClickListener({ result ->
            mViewBinding.barcodeEt.setText(result)
            mViewBinding.barcodeEt.setSelection(result.length)
        }, { type ->
            when (type) {
                0 -> {
                    val barcode = mViewBinding.barcodeEt.text.toString().trim()
                    // Blank or whitespace-only input shows a warning instead of starting a lookup.
                    if (barcode.isNotEmpty()) {
                        goodsViewModel.getGoodsByScan(barcode, resultCallback)
                    } else {
                        activity?.let { ToastUtil.showWarn(it, getString(R.string.enter_barcode)) }
                    }
                }
            }
        })
    }

    override fun callback() {
        goodsViewModel.searchGoodsData.observe(this) {
            goodsCallback.invoke(it)
            dismiss()
        }
    }

    override fun width() = 600
}
