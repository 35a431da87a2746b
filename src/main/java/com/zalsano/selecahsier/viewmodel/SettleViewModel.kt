/*
 * Keeps the checkout state of one cart order in settleData, recomputes its amounts from the goods
 * lines, member points and whole-order discount, and then runs payment by scanned code,
 * bookkeeping and receipt printing. settleInit and updateSettle build or refresh the SettleReq.
 * pay picks dianPayOld or dianPayNew from the channel info; each saves the order unpaid, sends the
 * payment request and on success hands over to addPay. addPay appends a PayBean, saves the order
 * as paid and publishes a PayResultRecord through paySuccess, which print later reads to build the
 * receipt before setting payResult. memberData is set by setMember and read both when amounts are
 * computed and when the paid order is recorded.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.TimeUtils
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.enums.OrderType
import com.zalsano.general.enums.PaySence
import com.zalsano.general.enums.PayType
import com.zalsano.general.model.PrinterBean
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.request.DianPayNewReq
import com.zalsano.general.model.request.DianPayReq
import com.zalsano.general.model.request.PayBean
import com.zalsano.general.model.request.SettleReq
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.BigDecimalUtil
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.ResultCallback
import com.zalsano.general.utils.printer.Printer
import com.zalsano.selecahsier.model.PayResultRecord
import com.zalsano.selecahsier.repository.OrderRepository
import com.zalsano.selecahsier.repository.SettleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Writes to settleData use .value, which LiveData only accepts on the main thread; coroutines
 * launched in viewModelScope run on the main dispatcher, so the writes inside them stay on that
 * thread.
 */
class SettleViewModel : BaseViewModel() {

    var showSettle = false
    /**
     * Set to true only at the end of print, after the receipt has been sent to the printer the
     * configured number of times.
     */
    val payResult = UnPeekLiveData<Boolean>()

    /**
     * Both repositories are built lazily on first access, each with Dispatchers.IO passed in.
     */
    private val settleRepository: SettleRepository by lazy { SettleRepository(Dispatchers.IO) }
    private val orderRepository: OrderRepository by lazy { OrderRepository(Dispatchers.IO) }

    /*订单凭证*/
    val settleData = MutableLiveData<SettleReq?>()

    /*订单凭证准备打印的数据*/
    val payResultData = UnPeekLiveData<PayResultRecord?>()

    /*当前会员*/
    private var memberData: MemberBean? = null

    /**
     * 初始化结算
     */
    fun settleInit(goodsList: List<CartGoodsBean>) {
        // Clearing first makes updateSettle create a fresh SettleReq with a new order number
        // instead of reusing the previous one; with an empty list settleData stays null, and pay
        // then reports 订单创建失败.
        settleData.value = null
        if (goodsList.isNotEmpty()) {
            updateSettle(goodsList)
        }
    }

    /**
     * 更新订单
     */
    private fun updateSettle(
        goodsList: List<CartGoodsBean>? = null,
        totalDis: Double? = null,
        useIntegral: Boolean? = null,
        bargaining: Double? = null
    ) {
        // Reuses the current SettleReq when one exists, so earlier discount, bargaining and points
        // choices carry over; otherwise it creates one with a new BS order number, the device id,
        // warehouseId and cashierId read from mKv, and an empty ArrayList as payOrderList, which
        // addPay later casts back to ArrayList.
        val settle = settleData.value ?: SettleReq(
            Constants.geneOrderNo("BS"),
            deviceNo = Constants.deviceUniqueId,
            warehouseId = mKv.decodeString("warehouseId", ""),
            payOrderList = ArrayList<PayBean>(),
            cashierId = mKv.decodeString("cashierId", "") ?: ""
        )
        settle.apply {
            //会员信息
            val member = memberData
            // Without a member every points field is reset, so after setMember(null) no ratio,
            // price or balance from a previous member is left on the order.
            if (member != null) {
                mbMemberId = member.id
                // Ratio, price and balance are copied only when memberIntegral is present;
                // otherwise the values already on settle stay.
                member.memberIntegral?.let { it1 ->
                    integralRatio = it1.cashOutRatio
                    integralPrice = it1.price
                    memberIntegral = member.usableIntegral
                }
            } else {
                mbMemberId = null
                integralRatio = null
                integralPrice = null
                memberIntegral = 0
            }
            //更新商品
            goodsList?.let {
                soBillOrderGoodsMaps = it
            }
            //更新优惠
            totalDis?.let {
                discountStr =  it
                // bargaining is stored only together with a totalDis value; a bargaining argument
                // passed without totalDis is ignored.
                this.bargaining = bargaining
            }
            //商品信息改变 更新商品价格
            calculateGoodsAmount(soBillOrderGoodsMaps ?: mutableListOf(), settle)

            //更新积分
            useIntegral?.let { openIntegral = it }
            // Example: amountReceived 50.0, integralRatio 1.0 and integralPrice 0.01 give 50 * 1 /
            // 0.01 = 5000 points, truncated by toInt; with memberIntegral 3000 only 3000 are used,
            // deductibleAmount = 3000 * 0.01 = 30.0 and amountReceived drops to 20.0. A null
            // integralPrice divides by 1.0 here but multiplies by 0.0 below, so nothing is
            // deducted.
            if (openIntegral) {
                /*按积分兑换比率计算 */
                val integral = BigDecimalUtil.div(
                    BigDecimalUtil.mul(
                        amountReceived,
                        integralRatio ?: 1.0
                    ),
                    integralPrice ?: 1.0
                ).toInt()
                if (integral <= memberIntegral) {
                    this.useIntegral = integral
                } else {
                    this.useIntegral = memberIntegral
                }
                // 计算积分对应的抵扣金额
                deductibleAmount =
                    BigDecimalUtil.mul(this.useIntegral.toDouble(), integralPrice ?: 0.0)
                //实际应收=应收-可以抵扣金额
                amountReceived =  BigDecimalUtil.sub(amountReceived, deductibleAmount)
            } else {
                // With points off both the used points and the deduction are zeroed, so
                // amountReceived stays as calculateGoodsAmount left it.
                this.useIntegral = 0
                deductibleAmount = 0.0
            }
            //实收金额
            realAmountReceived = amountReceived

        }
        // Reassigning the same object still notifies observers, which is how the screen receives
        // the recomputed amounts.
        settleData.value = settle
    }

    /**
     * 计算金额
     */
    private fun calculateGoodsAmount(goodsList: List<CartGoodsBean>, settle: SettleReq) {
        /*参与的活动ID*/
        val list = mutableListOf<Int>()
        /*有参与活动的商品*/
        var isHaveFull = false
        /*全场满多少钱送赠品*/
        val fullActivePriceMap = mutableMapOf<String, String>()
        /*总价*/
        var allPrice = 0.0
        /*实收*/
        var amountReceived = 0.0
        /*优惠*/
        var itemDisAmount = 0.0
        /*商品数量*/
        var num = 0.0
        /*除最后一个商品之外商品的总收款金额*/
        var allTotalPrice = 0.0
        /*是否赠送*/
        var isGiving = 0
        /*是否有折扣商品*/
        var isHaveDiscount = 0

        // Lines are walked in ascending totalPrice order (null sorts first), so the line with the
        // highest totalPrice is the one compared against lastIndex and absorbs rounding. Gift-only
        // lines with goodsNum 0 use giveNum for their retail value.
        goodsList.sortedBy { it.totalPrice }.forEachIndexed { index, bean ->
            /*商品数量*/
            val goodsNum = if (bean.goodsNum > 0.0) bean.goodsNum else bean.giveNum
            //原总价(零售价x数量)
            allPrice = BigDecimalUtil.add(allPrice, BigDecimalUtil.mul(bean.retailPrice, goodsNum))
            //修改价(需要收款的价格（这个价格是修改过的）)
            val totalPrice = bean.totalPrice ?: 0.0
            //最后一个商品，需要用总额减去之前商品的总额以消除因为小数点后的个数不一致带来的舍入差异
            if (index == goodsList.lastIndex) {
                // With bargaining set, the last line pays bargaining minus what the earlier lines
                // pay, so the lines sum exactly to bargaining: for bargaining 10.0 and earlier
                // lines paying 3.33 and 3.33, the last pays 3.34. Without bargaining it pays its
                // full totalPrice and discountStr is not applied to it.
                bean.payPrice = settle.bargaining?.let {
                    BigDecimalUtil.sub(it, allTotalPrice)
                } ?: totalPrice
                bean.allPrice = BigDecimalUtil.mul(bean.retailPrice, goodsNum)
            } else {
                // Earlier lines pay totalPrice scaled by discountStr, 1.0 when null: totalPrice
                // 20.0 with discountStr 0.9 pays 18.0, and that amount is added to allTotalPrice
                // for the last line's remainder.
                bean.payPrice = BigDecimalUtil.mul(totalPrice,  settle.discountStr ?: 1.0)
                allTotalPrice = BigDecimalUtil.add(allTotalPrice, bean.payPrice)
                bean.allPrice = BigDecimalUtil.mul(bean.retailPrice, goodsNum)
            }
            //总收款金额
            amountReceived = BigDecimalUtil.add(amountReceived, bean.payPrice)
            //整单优惠分摊金额
            bean.wholeDisAmount = BigDecimalUtil.sub(totalPrice, bean.payPrice)
            //优惠金额
            bean.discountMoney = BigDecimalUtil.sub(BigDecimalUtil.mul(bean.retailPrice, goodsNum), totalPrice)
            //总优惠
            itemDisAmount = BigDecimalUtil.add(itemDisAmount,bean.discountMoney, bean.wholeDisAmount ?: 0.0)
            //是否有赠送的商品
            if (bean.discount == 0.0) {
                // A discount of exactly 0.0 sets the order's giving flag; null or positive values
                // do not.
                isGiving = 1
            }
            //是否有折扣商品
            if (bean.discount != null) {
                // With a positive discount the whole reduction, price change plus whole-order
                // share, is booked as artificialDiscountMoney; with a zero or null discount only
                // the whole-order share is.
                if (bean.discount!! > 0) {
                    //人工优惠金额=优惠金额+人工优惠金额
                    bean.artificialDiscountMoney = BigDecimalUtil.add(bean.discountMoney, bean.wholeDisAmount ?: 0.0)
                    // itemDisAmount already took discountMoney above, so zeroing it here does not
                    // change the order's discount total.
                    bean.discountMoney = 0.0
                    isHaveDiscount = 1
                } else {
                    bean.artificialDiscountMoney = bean.wholeDisAmount ?: 0.0
                }
            } else {
                bean.artificialDiscountMoney = bean.wholeDisAmount ?: 0.0
            }
            //商品是否参与了活动：修改价格小于原价 并且折扣为null
            if (bean.payPrice < BigDecimalUtil.mul(bean.retailPrice, goodsNum) && bean.discount == null) {
                // A line counts as in an activity only when it pays less than its retail value and
                // has no discount. Each distinct originActivityId is collected once and sets
                // isHaveFull; a repeated id changes nothing.
                bean.activityId = bean.originActivityId
                bean.originActivityId?.let { id ->
                    if (id !in list) {
                        list.add(id)
                        isHaveFull = true
                    }
                }
            } else {
                // Every other line has activityId cleared, and print uses this field to decide the
                // (特价) tag.
                bean.activityId = null
            }

            //是否有满赠的商品
            bean.fullActivePriceMap?.let {
                // The string must contain a colon; without one, split has a single element and
                // split[1] throws. A repeated key keeps the value from the later line.
                val split = it.split(":")
                fullActivePriceMap[split[0]] = split[1]
            }
            //商品总数量统计
            num = if (bean.isWidget) {
                // isWidget lines count as one item whatever their quantity; other lines add
                // goodsNum, so giveNum quantities are not counted.
                BigDecimalUtil.add(num, 1.0)
            } else {
                BigDecimalUtil.add(num, bean.goodsNum)
            }
        }
        //更新对应金额
        settle.apply {
            activity = isHaveFull
            giving = isGiving
            discount = isHaveDiscount
            this.allPrice = allPrice
            // amountReceived, realAmountReceived and allMoney all receive the same sum here;
            // updateSettle may then lower amountReceived by the points deduction, and addPay by
            // malingAmount.
            this.amountReceived = amountReceived //所有商品的收款总金额
            this.realAmountReceived = amountReceived//所有商品的收款总金额
            this.itemDisAmount = itemDisAmount //所有商品的优惠总金额
            this.allMoney = amountReceived //所有商品的收款总金额
            // toInt truncates fractional quantities, so a total of 2.5 is stored as 2.
            this.goodsNum = num.toInt()
        }
    }

    /**
     * 支付
     */
    fun updatePayMethod(paySence: PaySence) {
        // Does nothing while no order exists; otherwise payType is always set to DIAN_PAY,
        // whatever the scene, and settleData is reassigned so observers see the change.
        val settleVal = settleData.value
        if (settleVal != null) {
            settleVal.payType = PayType.DIAN_PAY.id
            settleVal.sence = paySence.id
            settleData.value = settleVal
        }
    }

    fun setMember(member: MemberBean?) {
        // Only stored here; amounts are not recomputed until updateSettle runs again, but addPay
        // reads memberData directly when it records the paid order.
        memberData = member
    }

    /**
     * 记账
     */
    private suspend fun addPay(outTradeNo: String? = null, memberId: Int? = null, callback: ResultCallback) {
        // With no order nothing is recorded and the callback is never called.
        val settle = settleData.value
        if (settle != null) {
            // The cast relies on payOrderList being the ArrayList created in updateSettle; any
            // other list type throws ClassCastException. The PayBean takes amountReceived before
            // the maling deduction below.
            val list = settle.payOrderList as ArrayList<PayBean>
            list.add(
                PayBean(
                    OrderType.BUY.id,
                    settle.payType,
                    settle.amountReceived,
                    outTradeNo,
                    memberId
                )
            )
            //计算实际实收金额=实收金额-抹零金额
            val realAmount = settle.run {
                // Example: realAmountReceived 20.0 and malingAmount 0.5 give 19.5, which replaces
                // amountReceived and is what the printed record shows.
                BigDecimalUtil.sub(realAmountReceived, malingAmount)
            }
            settle.amountReceived = realAmount

            /*记录当前会员*/
            settle.mbMemberId = memberData?.id
            settle.memberName = memberData?.name ?: ""
            settle.integral = memberData?.memberIntegral

            // The dianPay paths save this same order with false before calling the channel; this
            // second save passes true once payment has succeeded.
            settleRepository.saveOrder(settle, true)
            // after runs before paySuccess, so payResultData is set only once the callback
            // returns.
            callback.after()
            paySuccess(settle)
        }
    }

    /**
     * Only the job started by pay is held here, so cancelPay stops a running pay but not a query
     * started by payNewStatusQuery.
     */
    private var payCoroutine: Job? = null
    /**
     * 点惠支付
     */
    fun pay(payCode: String, isNewPay: Boolean = true, callback: ResultCallback) {
        // Checks run in order: missing order, non-positive amount, then a missing guide when
        // NEED_GUIDE is set. The first failing check reports through callback.error and returns
        // before callback.before is called.
        payCoroutine = viewModelScope.launch {
            val settle = settleData.value
            //订单验证
            if (settle == null) {
                callback.error(-1, "订单创建失败")
                return@launch
            }
            //支付金额校验
            if (settle.amountReceived <= 0) {
                callback.error(-1, "支付金额不能为0")
                return@launch
            }
            //导购员校验
            if (settle.guideId == null && mKv.decodeBool("NEED_GUIDE", false)) {
                callback.error(-1, "请选择导购员")
                return@launch
            }

            //金额校验
            if (settle.amountReceived > settle.amountReceived) {
                callback.error(1006, "不能大于应付金额")
                return@launch
            }
            // A new payment gets a fresh BS order number and creation time; with isNewPay false
            // the previous orderNo is sent again.
            if (isNewPay) {
                settle.apply {
                    orderNo = Constants.geneOrderNo("BS")
                    createDttm = TimeUtils.getNowString()
                }
            }
            callback.before()
            callback.message( " - ")
            //查询通道
            val channel = settleRepository.channelInfo()
            val mchntNo = channel.mchntNo
            // A null or empty mchntNo selects dianPayOld; otherwise dianPayNew receives mchntNo as
            // its channel number. Both get amountReceived and the channel's serialNum.
            if (mchntNo == null || mchntNo == "") {
                //老通道
                dianPayOld(payCode, settle.amountReceived, channel.serialNum, callback)
            } else {
                //新通道
                dianPayNew(payCode, settle.amountReceived, mchntNo, channel.serialNum, callback)
            }
        }

    }

    /**
     * 电联支付
     */
    private suspend fun dianPayOld(payCode: String, amount: Double, serialNum: String?, callback: ResultCallback) {

        // Reads settleData again rather than taking pay's copy, so the order and amount checks are
        // repeated against the current value.
        val settle = settleData.value
        //订单验证
        if (settle == null) {
            callback.error(-1, "订单创建失败")
            return
        }
        //支付金额校验
        if (settle.amountReceived <= 0) {
            callback.error(-1, "支付金额不能为0")
            return
        }

        //获取支付方式
        val payMethodVal = when {
            // A code starting with 1 maps to WECHAT and one starting with 2 to ALIPAY; any other
            // code reports an error and returns before the order is saved.
            payCode.startsWith("1") -> "WECHAT"
            payCode.startsWith("2") -> "ALIPAY"
            else -> {
                callback.error(-1, "请扫描正确的付款码", true)
                return
            }
        }
        //支付(金额单位: 分)
        val dianPayRes = DianPayReq(
            Math.round(100 * amount).toString(),
            payCode,
            settle.orderNo,
            payMethodVal,
            serialNum
        )
        //储存订单信息
        settleRepository.saveOrder(settle, false)
        // The amount goes out in cents: 19.99 becomes round(1999.0) = 1999, sent as "1999". The
        // order has already been saved with false, so a record exists while the request waits.
        callback.message("支付中...- 等待用户输入密码")
        val execute = settleRepository.dianPay(dianPayRes)
        // On success reserved_mchnt_order_no, which may be null, goes to addPay as outTradeNo; an
        // error forwards the exception's code and message.
        if (execute is Result.Success) {
            val reservedMchntOrderNo = execute.data?.reserved_mchnt_order_no
            addPay(reservedMchntOrderNo, callback = callback)
        } else if (execute is Result.Error) {
            callback.error(execute.exception.code, execute.exception.errMsg, true)
        }
    }

    /**
     * 电联支付(新)
     */
    private suspend fun dianPayNew(payCode: String, amount: Double, channelNo: String, serialNum: String? = null, callback: ResultCallback) {

        val settle = settleData.value
        //订单验证
        if (settle == null) {
            callback.error(-1, "订单创建失败")
            return
        }
        //支付金额校验
        if (settle.amountReceived <= 0) {
            callback.error(-1, "支付金额不能为0")
            return
        }
        //获取支付方式
        val payMethodVal = when {
            // Here the same prefixes map to "10" and "20", and orderAmount is passed as the amount
            // itself rather than converted to cents as in dianPayOld.
            payCode.startsWith("1") -> "10"
            payCode.startsWith("2") -> "20"
            else -> {
                callback.error(-1, "请扫描正确的付款码")
                return
            }
        }
        //支付
        val request = DianPayNewReq(
            authCode = payCode,
            channelNo = channelNo,
            deviceNo = Constants.deviceUniqueId,
            orderNo = settle.orderNo,
            terminalNo = mKv.decodeString("merchantId"),
            deviceName = mKv.decodeString("merchantName"),
            orderAmount = amount,
            payType = payMethodVal,
            orgInfo = mKv.decodeString("storeId"),
            storeName = mKv.decodeString("merchantName"),
            merchantCode = mKv.decodeString("MERCHANT_CODE"),
            storeCode = mKv.decodeString("STORE_CODE"),
            paymentTime = serialNum,
            relateCode = mKv.decodeString("RELATE_CODE"),
        )
        //储存订单信息
        settleRepository.saveOrder(settle, false)
        callback.message("支付中...- 等待用户输入密码")
        val execute = settleRepository.dianPayNew(request)
        // Handled exactly as in dianPayOld: success hands the reserved order number to addPay, and
        // an error is forwarded to the callback.
        if (execute is Result.Success) {
            val reservedMchntOrderNo = execute.data?.reserved_mchnt_order_no
            addPay(reservedMchntOrderNo, callback = callback)
        } else if (execute is Result.Error) {
            callback.error(execute.exception.code, execute.exception.errMsg, true)
        }
    }

    /**
     * 支付结果查询(新)
     */
    fun payNewStatusQuery(callback: ResultCallback) {
        // settle is read before the coroutine starts, so the order queried is fixed even if
        // settleData changes during the 4000 ms wait.
        val settle = settleData.value
        //订单验证
        if (settle == null) {
            callback.error(-1, "订单不存在")
            return
        }
        callback.before()
        callback.message("支付查询... - ")
        viewModelScope.launch {
            delay(4000L)
            //查询通道
            val channel = settleRepository.channelInfo()

            // channel.mchntNo is passed as it is, null included.
            val execute = orderRepository.verifyNewExceptOrder(settle.orderNo, channel.mchntNo)
            if (execute is Result.Success) {
                // Each returned record calls addPay with its outTradeNo, and each call appends a
                // PayBean and saves the order again; a null or empty list reports 暂未查询到支付结果.
                if (execute.data != null && execute.data?.isNotEmpty() == true) {
                    for (item in execute.data!!) {
                        //支付成功，执行记账
                        addPay(item.outTradeNo, callback = callback)
                    }
                } else {
                    callback.error(-1, "暂未查询到支付结果", true)
                }
            } else if (execute is Result.Error) {
                callback.error(execute.exception.code, execute.exception.errMsg, true)
            }
        }
    }

    /**
     * 取消支付
     */
    fun cancelPay(){
        // Cancellation is cooperative: the coroutine stops at its next cancellable suspension, and
        // steps already finished, such as the unpaid saveOrder, are not undone.
        payCoroutine?.cancel()
    }

    fun clear() {
        // Leaves memberData and payResultData as they are.
        settleData.value = null
    }

    /**
     * 付款成功
     */
    private fun paySuccess(settle: SettleReq) {
        // The record reads id, name and category from a copy of memberData. Its amountReceived is
        // already net of malingAmount because addPay set it first.
        val memberInfo = memberData?.copy()
        //储存交易成功记录
        payResultData.value = PayResultRecord(
            settle.orderNo,
            settle.allPrice,
            settle.amountReceived,
            settle.itemDisAmount,
            settle.soBillOrderGoodsMaps,
            settle.payType,
            memberInfo?.id,
            memberInfo?.name,
            memberInfo?.memberCategoryName,
            settle.goodsNum

        )
    }

    /**
     * Does nothing without a payResultData record, and payResult is then not set either. Lines are
     * built in order: merchant header, store (总部 when store_name is missing), order number, print
     * time rather than payment time, cashier, goods table, optional barcode, then totals. 优惠 is
     * allPrice minus amountReceived, and 应收 and 实收 both show amountReceived.
     */
    fun print() {
        viewModelScope.launch {
            val data = payResultData.value ?: return@launch
            //组装数据
            val list = mutableListOf<PrinterBean>()
            //标题
            list.add(
                PrinterBean(
                    "print_header",
                    mKv.decodeString("merchantName", ""),
                    textSize = 30f
                )
            )
            //空行
            list.add(
                PrinterBean(
                    "print_blank_line",
                )
            )
            //门店
            list.add(
                PrinterBean(
                    "print_content",
                    "门  店: ${mKv.decodeString("store_name") ?: "总部"}"
                )
            )
            //订单号
            list.add(
                PrinterBean(
                    "print_content",
                    "单  号: ${data.orderNo}"
                )
            )
            //时间
            list.add(
                PrinterBean(
                    "print_content",
                    "时  间: ${TimeUtils.getNowString()}"
                )
            )
            //收银员
            list.add(
                PrinterBean(
                    "print_content",
                    "收银员: ${mKv.decodeString("cashier_code", "")}"
                )
            )
            //设备
            list.add(
                PrinterBean(
                    "print_content",
                    "设  备: 自助机"
                )
            )
            //分割线
            list.add(
                PrinterBean(
                    "print_split_line",
                )
            )
            //表格-标题
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("品名", "单价", "数量", "小计"),
                    weightList = intArrayOf(2, 1, 1, 1),
                    alignList = intArrayOf(0, 2, 2, 2)
                )
            )
            //数据
            val goods = data.soBillOrderGoodsMaps
            // With print_ori_price each good gets a name row with its original price; otherwise it
            // gets a plain name line. The unit column shows retailPrice times discount (1.0 when
            // null), e.g. 25.0 * 0.8 = 20.0 before Constants.format; the quantity is goodsNum plus
            // giveNum and the subtotal is payPrice.
            goods?.forEach {
                if (mKv.decodeBool("print_ori_price")){
                    //商品名称
                    list.add(
                        PrinterBean(
                            "print_table",
                            content = arrayOf("${it.goodsName} ${if (it.activityId == null)"" else "(特价)"}", "原价 ${Constants.format(it.retailPrice)}"),
                            weightList = intArrayOf(2, 1),
                            alignList = intArrayOf(0, 2)
                        )
                    )
                    //商品数据
                    list.add(
                        PrinterBean(
                            "print_table",
                            content = arrayOf(
                                "",
                                Constants.format(
                                    BigDecimalUtil.mul(
                                        it.retailPrice,
                                        it.discount?: 1.0
                                    )
                                ),
                                "${ BigDecimalUtil.add(it.goodsNum, it.giveNum)}",
                                Constants.format(it.payPrice)
                            ),
                            weightList = intArrayOf(2, 1, 1, 1),
                            alignList = intArrayOf(0, 2, 2, 2)
                        )
                    )
                }else{
                    //商品名称
                    list.add(
                        PrinterBean(
                            "print_content",
                            "${it.goodsName} ${if (it.activityId == null)"" else "(特价)"}"
                        )
                    )
                    //商品数据
                    list.add(
                        PrinterBean(
                            "print_table",
                            content = arrayOf(
                                "",
                                Constants.format(
                                    BigDecimalUtil.mul(
                                        it.retailPrice,
                                        it.discount?: 1.0
                                    )
                                ),
                                "${ BigDecimalUtil.add(it.goodsNum, it.giveNum)}",
                                Constants.format(it.payPrice)
                            ),
                            weightList = intArrayOf(2, 1, 1, 1),
                            alignList = intArrayOf(0, 2, 2, 2)
                        )
                    )
                }
            }

            //分割线
            list.add(
                PrinterBean(
                    "print_split_line",
                )
            )
            //条形码
            if (mKv.decodeBool("print_barcode", false)) {
                //空行
                list.add(
                    PrinterBean(
                        "print_blank_line",
                    )
                )
                //提示
                list.add(
                    PrinterBean(
                        "print_content",
                        "订单号: "
                    )
                )
                //空行
                list.add(
                    PrinterBean(
                        "print_blank_line",
                    )
                )
                //条形码
                list.add(
                    PrinterBean(
                        "print_bar_code",
                        data.orderNo
                    )
                )
                //空行
                list.add(
                    PrinterBean(
                        "print_blank_line",
                    )
                )
                //分割线
                list.add(
                    PrinterBean(
                        "print_split_line",
                    )
                )
            }
            //合计
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("合计", Constants.format(data.allPrice)),
                    weightList = intArrayOf(2, 1),
                    alignList = intArrayOf(0, 2)
                )
            )
            //优惠
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("优惠",
                        Constants.format( BigDecimalUtil.sub(data.allPrice, data.amountReceived))
                    ),
                    weightList = intArrayOf(2, 1),
                    alignList = intArrayOf(0, 2)
                )
            )
            //应收
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("应收", Constants.format(data.amountReceived)),
                    weightList = intArrayOf(2, 1),
                    alignList = intArrayOf(0, 2)
                )
            )
            //实收
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("实收", Constants.format(data.amountReceived)),
                    weightList = intArrayOf(2, 1),
                    alignList = intArrayOf(0, 2)
                )
            )
            //支付方式
            list.add(
                PrinterBean(
                    "print_table",
                    content = arrayOf("支付方式", PayType.getName(data.payType!!)),
                    weightList = intArrayOf(2, 1),
                    alignList = intArrayOf(0, 2)
                )
            )
            //空行
            list.add(
                PrinterBean(
                    "print_blank_line",
                    lines = mKv.decodeFloat("print_blank_lines", 6f).toInt()
                )
            )
            // 0..repeatCount is inclusive, so print_copies 0 prints once and 2 prints three times;
            // a negative value prints nothing.
            val repeatCount = mKv.decodeInt("print_copies", 0)
            if (repeatCount >= 0) {
                for (i in 0..repeatCount) {
                    Printer.print(list)
                }
            }
            // Set after the loop even when a negative copy count printed nothing.
            payResult.value = true
        }
    }

}
