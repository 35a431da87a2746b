/*
 * Runs the cashier's cart screen. Scanner input, barcode search and the row buttons send goods and
 * quantity changes to CartViewModel, and the recalculated list and totals it returns are shown in
 * CartAdapter and the total labels. The logged-in member from the shared MemberViewModel is cached
 * in mMember and passed to every total recalculation. Settling hands the cart and member to
 * SettleViewModel and shows PayFragment in a child container. Payment success, abandonment and
 * cancellation clear the cart and log the member out; abandonment and cancellation also switch the
 * main fragment status.
 */
package com.zalsano.selecahsier.view.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jakewharton.rxbinding4.widget.editorActions
import com.lxj.xpopup.XPopup
import com.zalsano.general.base.BaseFragment
import com.zalsano.general.enums.PaySence
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.Logger
import com.zalsano.general.utils.ToastUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.FragmentCartBinding
import com.zalsano.selecahsier.view.adapter.CartAdapter
import com.zalsano.selecahsier.view.dialog.BarcodeDialog
import com.zalsano.selecahsier.view.dialog.ManagerLoginDialog
import com.zalsano.selecahsier.view.dialog.MemberLoginDialog
import com.zalsano.selecahsier.viewmodel.CartViewModel
import com.zalsano.selecahsier.viewmodel.GoodsViewModel
import com.zalsano.selecahsier.viewmodel.MainViewModel
import com.zalsano.selecahsier.viewmodel.MemberViewModel
import com.zalsano.selecahsier.viewmodel.PayViewModel
import com.zalsano.selecahsier.viewmodel.SettleViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class CartFragment : BaseFragment<FragmentCartBinding>() {

    /**
     * The cart and goods view models are scoped to this fragment. The other four are
     * activity-scoped, so their state outlives this fragment and is shared with other fragments of
     * the same activity.
     */
    private val cartViewModel: CartViewModel by viewModels()
    private val goodsViewModel: GoodsViewModel by viewModels()
    private val settleViewModel: SettleViewModel by activityViewModels()
    private val payViewModel: PayViewModel by activityViewModels()
    private val memberViewModel: MemberViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    private lateinit var mCartAdapter: CartAdapter
    /**
     * Holds the last value from loginMemberData, with null meaning no member is logged in;
     * memberBtn and every calTotal call depend on it.
     */
    private var mMember: MemberBean? = null

    override
    fun init() {
        // Starts false and is set true only after PayFragment has been placed in payTypeContainer.
        settleViewModel.showSettle = false
        mCartAdapter = CartAdapter()
        mViewBinding.cartRv.adapter = mCartAdapter
        mCartAdapter.setEmptyView(R.layout.empty_layout)
        // The scan tip image inside the empty layout has an animated background, which is started
        // here.
        val imageview = mCartAdapter.emptyLayout?.findViewById<ImageView>(R.id.scanTipImage)
        val background = imageview?.background
        (background as AnimationDrawable).start()
    }

    override fun onResume() {
        super.onResume()
        /**
         * 主页面响应扫码器输入操作以及硬件输入操作，默认永远会最后获取焦点
         */
        mViewBinding.scanGoodsEt.requestFocus()
    }

    @SuppressLint("CheckResult")
    override
    fun addListener() {
        // Keeps the soft keyboard hidden while this field holds focus, so scanner input can go
        // into it without covering the screen.
        mViewBinding.scanGoodsEt.showSoftInputOnFocus = false
        /**
         * 添加子项点击监听
         */
        mCartAdapter.addChildClickViewIds(R.id.minusBtn, R.id.addBtn,R.id.delBtn)
        /**
         * 扫码枪使用Rxjava消抖防抖
         */
        mViewBinding.scanGoodsEt.editorActions()
            .debounce(50,TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Because of the 50 ms debounce, several editor actions in a quick burst produce
                // one emission, and the text is read only at that moment.
                val content = mViewBinding.scanGoodsEt.text.toString()
                if(content.isNotEmpty()){
                    goodsViewModel.getGoodsByScan(content, resultCallback)
                }
                // The field is cleared even when it was empty, so the next scan starts from a
                // blank field.
                mViewBinding.scanGoodsEt.setText("")
                Logger.d("最终: $content")
            }
        /**
         * 购物车中的选项操作监听
         */
        mCartAdapter.setOnItemChildClickListener { _, view, position ->
            when(view.id){
                // Adding needs no authorisation, but reducing and deleting run only inside the
                // manager dialog's callback.
                R.id.addBtn -> cartViewModel.plus(mCartAdapter.getItem(position))
                R.id.minusBtn -> {
                    val dialog = ManagerLoginDialog {
                        cartViewModel.reduce(mCartAdapter.getItem(position))
                    }
                    // A non-cancelable dialog is not dismissed by the back key or by touching
                    // outside it.
                    dialog.isCancelable = false
                    dialog.show(childFragmentManager, "店长登录")
                }
                R.id.delBtn -> {
                    val dialog = ManagerLoginDialog {
                        cartViewModel.remove(mCartAdapter.getItem(position))
                    }
                    dialog.isCancelable = false
                    dialog.show(childFragmentManager, "店长登录")
                }
            }
        }
        mViewBinding.settleBtn.setOnClickListener {
            // An empty cart never opens payment and only shows a warning.
            if(mCartAdapter.data.isNotEmpty()){
                //结算，开始获取最新最全的购物车数据
                settleViewModel.settleInit(mCartAdapter.data)
                // The cart data and the current member are handed over before PayFragment is
                // created.
                settleViewModel.setMember(mMember)
                mViewBinding.payTypeContainer.visibility = View.VISIBLE
                val frag = PayFragment()
                settleViewModel.showSettle = true
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.payTypeContainer,frag).commit()
            }else{
                ToastUtil.showWarn(requireActivity(),resources.getString(R.string.shopping_cart_empty))
            }
        }
        mViewBinding.cancelPayBtn.setOnClickListener {
            // Runs the same reset sequence as the giveUpData observer and ends on fragment status
            // 1.
            cartViewModel.removeAll()
            settleViewModel.clear()
            memberViewModel.logout()
            mainViewModel.setFragmentStatus(1)
        }
        mViewBinding.memberBtn.setOnClickListener {
            // The button toggles: it logs out the cached member if one exists, otherwise it opens
            // the login dialog.
            if(mMember != null){
                memberViewModel.logout()
            }else {
                MemberLoginDialog().show(childFragmentManager,"会员登录")
            }
        }
        mViewBinding.barcodeSearchBtn.setOnClickListener {
            BarcodeDialog{
                // Goods chosen here go straight to addGoodsToCart and do not pass through the
                // zero-price check in the searchGoodsData observer.
                cartViewModel.addGoodsToCart(it)
            }.show(childFragmentManager,"条码搜索")
        }
    }

    override
    fun callback() {
        cartViewModel.calEndCartData.observe(this){
            mViewBinding.scanGoodsEt.setText("")
            mCartAdapter.setList(it)
            // The total and discount labels are hidden when the list is null or empty, and shown
            // otherwise.
            if(it.isNullOrEmpty()){
                mViewBinding.disAmountTv.visibility = View.GONE
                mViewBinding.totalTv.visibility = View.GONE
            }else{
                mViewBinding.disAmountTv.visibility = View.VISIBLE
                mViewBinding.totalTv.visibility = View.VISIBLE
            }
        }
        /**
         * 添加会员数据
         */
        memberViewModel.loginMemberData.observe(this){
            mMember = it
            if(mMember != null)
                mViewBinding.memberBtn.text = mMember!!.name
            else{
                mViewBinding.memberBtn.text = "会员登录"
            }
            // Totals are recalculated on every member change, including logout, when null is
            // passed.
            cartViewModel.calTotal(mMember)
        }
        /**
         * 购物车中增添元素
         */
        goodsViewModel.searchGoodsData.observe(this){
            //0元商品不让销售，判断
            if(it.retailPrice == 0.0){
                // A price of exactly 0.0 is rejected and the goods are not added.
                ToastUtil.showWarn(requireActivity(),"0元商品不允许销售")
                return@observe
            }
            cartViewModel.addGoodsToCart(it)
        }
        lifecycleScope.launch {
            // These collectors run only while the fragment is at least STARTED and are restarted
            // each time it returns to that state.
            repeatOnLifecycle(Lifecycle.State.STARTED){
                launch {
                    cartViewModel.calculationEndResult.collect{
                        // The triple maps third to the amount, first to the total label and second
                        // to the discount label.
                        mViewBinding.totalMoneyTv.text = it.third.toString()
                        mViewBinding.totalTv.text = getString(R.string.total_num_str, it.first.toString())
                        mViewBinding.disAmountTv.text =  getString(R.string.dis_amount_str, it.second.toString())
                    }
                }
                launch {
                    cartViewModel.cartData.collect {
                        /**
                         * 需要计算
                         */
                        cartViewModel.calTotal(mMember)
                    }
                }
            }
        }
        /**
         * 未查到数据
         */
        goodsViewModel.noSearchGoodsData.observe(this){
            // The confirm action is empty, so the popup only informs, and it cannot be dismissed
            // by touching outside.
            XPopup.Builder(context)
                .maxWidth(400)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.tips),getString(R.string.no_search_goods)) { }
                .show()
        }
        //清空购物车，支付成功
        settleViewModel.payResult.observe(this){
            cartViewModel.removeAll()
            // The success toast is shown only while the fragment is attached to an activity.
            activity?.let {
                ToastUtil.showSuccess(it,getString(R.string.pay_success))
            }
            memberViewModel.logout()
       }
        goodsViewModel.searchGoodsListData.observe(this){

        }
        settleViewModel.payResultData.observe(this){
            // A finished payment hides the payment container and switches the main status to 3.
            mViewBinding.payTypeContainer.visibility = View.GONE
            mainViewModel.setFragmentStatus(3)
        }
        settleViewModel.settleData.observe(this){
            it?.let {
                when(it.sence){
                    // The BARCODE scene does nothing here.
                    PaySence.BARCODE.id -> {

                    }
                    PaySence.FACE.id -> {
                        // For the FACE scene, the "rawdata" entry of the returned map is turned
                        // into a string and passed to getWxAuthInfo with resultCallback.
                        payViewModel.getRawData { rawData->
                            val data = rawData["rawdata"]
                            payViewModel.getWxAuthInfo(data.toString(), resultCallback)
                        }
                    }
                }
            }
        }
        /**
         * 订单放弃后，清空购物车数据，切换到商品页签
         */
        payViewModel.giveUpData.observe(this){
            // An abandoned order resets the cart, the settlement and the member, then switches to
            // status 1, the same as cancelPayBtn.
            cartViewModel.removeAll()
            settleViewModel.clear()
            memberViewModel.logout()
            mainViewModel.setFragmentStatus(1)
        }
        /**
         * 取消支付后隐藏支付页签
         */
        payViewModel.giveUpPayData.observe(this){
            // Cancelling payment only hides the container; the cart and member stay, so settling
            // can start again.
            mViewBinding.payTypeContainer.visibility = View.GONE
        }
    }

    /**
     * BaseFragment receives the binding class here.
     */
    override fun getViewBinding() = FragmentCartBinding::class.java
}
