/*
 * Prices cart lines, applies promotion activities to them, and checks a refund authorization code
 * with the server. The suspend entry points switch to the injected dispatcher and pass a mutable
 * copy of the list to package-level functions or objects; the copy is new, but the CartGoodsBean
 * objects in it are the caller's. Each activity method takes one ActivitiesBean and keeps only
 * lines with no discount and no originActivityId. It asks allGoods, categoryGoods or singleGoods
 * which lines take part, then changes those beans in place. Setting originActivityId keeps a line
 * out of every later activity, so the order in which callers apply activities changes the result.
 */
package com.zalsano.selecahsier.repository

import com.google.gson.Gson
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiReductBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger
import com.zalsano.selecahsier.net.RequestManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.tencent.bugly.crashreport.CrashReport
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import retrofit2.HttpException

/**
 * The suspend methods run their calculation or network call on dispatcher, not on the caller's
 * coroutine context.
 */
class CartRepository(private val dispatcher: CoroutineDispatcher) : BaseRepository() {

    suspend fun caluMemberMoney(
        goodsList: List<CartGoodsBean>,
        member: MemberBean?
    ) = withContext(dispatcher) {
        // The result is null when member is null, and nothing is computed. The name is fully
        // qualified because this member would also accept a MutableList and a non-null MemberBean,
        // so an unqualified call would resolve to itself.
        member?.let { com.zalsano.selecahsier.repository.caluMemberMoney(goodsList.toMutableList(), it) }
    }

    suspend fun caluOriginMoney(
        goodsList: List<CartGoodsBean>
    ) = withContext(dispatcher) {
        // The CaluOriginMoney object is built and invoked in one expression.
        CaluOriginMoney(goodsList)()
    }

    suspend fun calculationMoney(goodsList: List<CartGoodsBean>): Result<Triple<Int, Double, Double>> =
        withContext(dispatcher) {
            // The name is qualified for the same reason as in caluMemberMoney: a MutableList
            // argument would otherwise select this member and recurse.
            com.zalsano.selecahsier.repository.calculationMoney(goodsList.toMutableList())
        }

    suspend fun caluActive(
        goodsList: List<CartGoodsBean>, memberType: Int?
    ) = withContext(dispatcher) {
        // The arguments come in the order (memberType, list), which does not match this member's
        // (list, memberType), so the call resolves to the other caluActive and not to this method.
        caluActive(memberType, goodsList.toMutableList())
    }

    /**
     * 计算满折
     */
    internal fun activityFullDiscount(activity: ActivitiesBean, goodsList: MutableList<CartGoodsBean>) {
        // The participation callbacks fill this set, and the later steps read it as the goodsIds
        // that take part in the activity.
        val participateIdList: MutableSet<Int> = mutableSetOf()
        // Holds the goodsId of every line that passed the filter below, and is checked against
        // participateIdList to see whether any cart line takes part.
        val goodsIdList: MutableList<Int> = mutableListOf()

        //过滤特价、临期商品、属于已计算过优惠的商品 --- 特价、临期商品、已计算过优惠的商品不参与活动计算
        val goodsSingularList = ArrayList<CartGoodsBean>()
        // A line is skipped if it already has a discount, has no goodsId, or was already claimed
        // by another activity through originActivityId.
        goodsList.forEach {
            if (it.discount == null && it.goodsId != null && it.originActivityId == null
            ) {
                goodsSingularList.add(it)
            }
        }

        goodsSingularList.forEach {
            // goodsId is not null here because the filter above required it.
            goodsIdList.add(it.goodsId!!)
            // participationType 10 checks every line against the exclusion lists, 20 matches by
            // category and 30 matches by barcode. Any other value registers nothing, so the method
            // returns at the containment check.
            when (activity.participationType) {
                10 -> allGoods(activity, it, ActivityFullDiscountAll(participateIdList, it))
                20 -> categoryGoods(activity, it, ActivityFullDiscountCategory(participateIdList, it))
                30 -> singleGoods(activity, it, ActivityFullDiscountSingle(participateIdList, it))
            }
        }
        Logger.d("$participateIdList")
        val detailList: MutableList<ActivitiReductBean>? =
            Gson().fromJson(activity.fullReduceOrDis, ActivityFullDiscountDetailType().type)
        if (detailList.isNullOrEmpty()) return

        var containsReslt = false
        // containsReslt becomes true when at least one participating id belongs to a filtered
        // line.
        participateIdList.forEach {
            if (goodsIdList.contains(it)) containsReslt = true
        }
        if (!containsReslt) return //参与活动商品数量为0 不加载此活动

        // Only the eligible lines, so a line another activity already took keeps it.
        val calculateGoodsList =
            goodsSingularList.filter {
                    it.discount == null && participateIdList.contains(
                        it.goodsId
                    )
                }
        var activeAllPrice = 0.0 //总金额
        var activeAllCount = 0.0 //总数量
        // The tier check uses the total quantity, and the gross price is kept for the member-price
        // comparison.
        calculateGoodsList.forEach {
            if (participateIdList.contains(it.goodsId)) {
                activeAllCount =
                    BigDecimalUtil.add(
                        activeAllCount,
                        it.goodsNum
                    )
                activeAllPrice =
                    BigDecimalUtil.add(
                        activeAllPrice,
                        BigDecimalUtil.mul(
                            it.retailPrice,
                            it.goodsNum
                        )
                    )
            }
        }
        //排序  降序
        val matchActive =
            detailList.sortedWith(ActivityFullDiscountMaxNumComparator()).reversed().find { activeAllCount >= it.maxNum }
        // matchActive is the first tier, in reversed comparator order, whose maxNum the total
        // quantity reaches. If the comparator sorts ascending, 3 items with tiers at 2 and 5 pick
        // the 2-item tier. When no tier is reached, the method returns before any line is changed.
        if (matchActive == null) return//已参与活动商品不达标 不参与活动计算
        //对参与活动商品排序 从小到大
        val sumGoodsList = calculateGoodsList.sortedWith(ActivityFullDiscountTotalPriceComparator())

        // Example: two units at retail 10 give 20, and a rate of 0.8 gives 16. If the member price
        // is 7, the member total is 14, which is no more than 16, so member pricing wins.
        if (vipPriceCompareActiveDis(
                sumGoodsList,
                matchActive,
                activeAllPrice
            )
        ) {//会员价小于等于优惠金额 全部商品取会员价
            // Clearing originActivityId makes these lines pass the filter of any activity applied
            // later.
            sumGoodsList.forEach { bean ->
                bean.activityId = null
                bean.originActivityId = null
                bean.totalPrice = BigDecimalUtil.mul(
                    bean.currVipPrice ?: bean.retailPrice,
                    bean.goodsNum
                )
            }
            return
        }
        // Each line is priced on its own from the tier rate, so the order of sumGoodsList does not
        // change the result here.
        sumGoodsList.forEach { cart ->
            cart.disType = 3
            cart.specialFlag = false
            cart.originActivityId = activity.id//防止同1个商品重复参与活动 1个商品1个活动ID
            cart.activityDis = matchActive.subtractNum
            cart.activityPrice =
                BigDecimalUtil.mul(
                    cart.retailPrice,
                    matchActive.subtractNum
                )
            // The text stores the activity id and the rate, e.g. "5:0.8".
            cart.fullActivePriceMap = "${activity.id}:" + matchActive.subtractNum
            // Equals retailPrice × goodsNum × subtractNum (given units are free), e.g. 10 × 2 × 0.8 = 16.
            cart.totalPrice =
                BigDecimalUtil.mul(
                    cart.retailPrice,
                    cart.goodsNum,
                    matchActive.subtractNum
                )
        }
    }

    /**
     * 会员价总金额是否小于等于活动总金额
     */
    private fun vipPriceCompareActiveDis(
        goodsList: List<CartGoodsBean>,
        active: ActivitiReductBean,
        activeAllPrice: Double
    ): Boolean {
        // Sums the member price times quantity for every line, using the retail price when a line
        // has no member price.
        var goodsListPrice = 0.0
        goodsList.forEach { bean ->
            goodsListPrice = BigDecimalUtil.add(
                goodsListPrice,
                BigDecimalUtil.mul(
                    bean.currVipPrice ?: bean.retailPrice,
                    bean.goodsNum
                )
            )
        }
        // True when the member total is no more than the gross total times the tier rate.
        return goodsListPrice <= BigDecimalUtil.mul(activeAllPrice, active.subtractNum)
    }

    /**
     * 计算满减
     */
    internal fun activityFullReduction(activity: ActivitiesBean, goodsList: MutableList<CartGoodsBean>) {
        // Filled by the participation callbacks, exactly as in activityFullDiscount.
        val participateIdList: MutableSet<Int> = mutableSetOf()
        val goodsIdList: MutableList<Int> = mutableListOf()

        //过滤特价、属于已计算过优惠的商品 --- 特价、临期商品、已计算过优惠的商品不参与活动计算
        val goodsSingularList = ArrayList<CartGoodsBean>()
        goodsList.forEach {
            if (it.discount == null && it.goodsId != null && it.originActivityId == null
            ) {
                goodsSingularList.add(it)
            }
        }

        goodsSingularList.forEach {
            goodsIdList.add(it.goodsId!!)
            when (activity.participationType) {
                10 -> allGoods(activity, it, ActivityFullReductionAll(participateIdList, it))
                20 -> categoryGoods(activity, it, ActivityFullReductionCategory(participateIdList, it))
                30 -> singleGoods(activity, it, ActivityFullReductionSingle(participateIdList, it))
            }
        }
        Logger.d("$participateIdList")
        val detailList: MutableList<ActivitiReductBean>? =
            Gson().fromJson(activity.fullReduceOrDis, ActivityFullReductionDetailType().type)
        // If fullReduceOrDis parses to null or an empty list, there are no tiers, and no line is
        // changed.
        if (detailList.isNullOrEmpty()) return

        var containsReslt = false
        participateIdList.forEach {
            if (goodsIdList.contains(it)) containsReslt = true
        }
        if (!containsReslt) return //参与活动商品数量为0 不加载此活动

        val calculateGoodsList =
            goodsSingularList.filter {
                    it.discount == null && participateIdList.contains(
                        it.goodsId
                    )
                }
        var activeAllPrice = 0.0 //总金额
        // Sums the gross retail amount of the participating lines, and the tier is matched against
        // this money total.
        calculateGoodsList.forEach {
            if (participateIdList.contains(it.goodsId)) {
                //不计算赠送
                activeAllPrice =
                    BigDecimalUtil.add(
                        activeAllPrice,
                        BigDecimalUtil.mul(
                            it.retailPrice,
                            it.goodsNum
                        )
                    )
            }
        }
        //排序  降序
        val matchActive =
            detailList.sortedWith(ActivityFullReductionMaxNumComparator()).reversed().find { activeAllPrice >= it.maxNum }
        // The tier is matched on the gross amount, so with tiers at 100 and 200, a total of 180
        // picks the 100 tier when the comparator sorts ascending.
        if (matchActive == null) return//已参与活动商品不达标 不参与活动计算
        //对参与活动商品排序 从小到大
        val sumGoodsList = calculateGoodsList.sortedWith(ActivityFullReductionTotalPriceComparator())

        //满减匹配成功
        //满减后金额与原金额的比例
        val activityDis =
            BigDecimalUtil.div(
                BigDecimalUtil.sub(
                    activeAllPrice,
                    matchActive.subtractNum
                ), activeAllPrice,
                4
            )
        // activityDis above is the share left to pay, rounded to 4 places: a total of 200 with 30
        // off gives 170/200 = 0.85. surplusDis adds up the reduction already given to earlier
        // lines.
        var surplusDis = 0.0
        // If members pay no more than the reduced total, the activity is dropped for these lines.
        if (vipPriceCompareActivePrice(
                sumGoodsList,
                matchActive,
                activeAllPrice
            )
        ) {//会员价小于等于优惠金额 全部商品取会员价
            sumGoodsList.forEach { bean ->
                bean.activityId = null
                bean.originActivityId = null
                bean.totalPrice = BigDecimalUtil.mul(
                    bean.currVipPrice ?: bean.retailPrice,
                    bean.goodsNum
                )
            }
            return
        }
        // Order matters here: every line but the last is priced by the ratio, and the last line
        // absorbs the rounding remainder.
        sumGoodsList.forEachIndexed { index, cart ->
            cart.disType = 3
            cart.specialFlag = false
            cart.originActivityId = activity.id//防止同1个商品重复参与活动 1个商品1个活动ID
            cart.activityDis = activityDis
            cart.activityPrice =
                BigDecimalUtil.mul(
                    cart.retailPrice,
                    activityDis
                )
            // Unlike the full-discount path, this stores the gross total of the activity, not the
            // rate.
            cart.fullActivePriceMap = "${activity.id}:" + activeAllPrice
            // The last line gets exactly the rest of the reduction, so the reductions add up to
            // subtractNum. Lines of 50 and 150 at 0.85 give 42.5 (7.5 off), then 150 − (30 − 7.5)
            // = 127.5.
            if (sumGoodsList.lastIndex == index) {
                cart.specialFlag = true
                cart.totalPrice =
                    BigDecimalUtil.sub(
                        BigDecimalUtil.mul(
                            cart.retailPrice,
                            cart.goodsNum
                        ), BigDecimalUtil.sub(
                            matchActive.subtractNum, surplusDis,
                            2
                        )
                    )
            } else {
                cart.totalPrice = BigDecimalUtil.mul(
                    cart.retailPrice,
                    cart.goodsNum,
                    activityDis
                )
                // Adds this line's reduction, its gross amount minus its totalPrice, to what the
                // final line must make up.
                surplusDis = BigDecimalUtil.add(
                    surplusDis,
                    BigDecimalUtil.sub(
                        BigDecimalUtil.mul(
                            cart.retailPrice,
                            cart.goodsNum
                        ), cart.totalPrice ?: 0.0
                    )
                )
            }
        }
    }

    /**
     * 会员价总金额是否小于等于活动总金额
     */
    private fun vipPriceCompareActivePrice(
        goodsList: List<CartGoodsBean>,
        active: ActivitiReductBean,
        activeAllPrice: Double
    ): Boolean {
        var goodsListPrice = 0.0
        goodsList.forEach { bean ->
            goodsListPrice = BigDecimalUtil.add(
                goodsListPrice,
                BigDecimalUtil.mul(
                    bean.currVipPrice ?: bean.retailPrice,
                    bean.goodsNum
                )
            )
        }
        // True when the member total is no more than the gross total minus the reduction, e.g. 170
        // for a total of 200 with 30 off.
        return goodsListPrice <= BigDecimalUtil.sub(activeAllPrice, active.subtractNum)
    }

    /**
     * 计算特价
     */
    internal fun activitySpecial(
        activity: ActivitiesBean, goodsList: MutableList<CartGoodsBean>
    ) {
        //过滤特价、临期商品、属于已计算过优惠的商品 --- 特价、临期商品、已计算过优惠的商品不参与活动计算
        val goodsSingularList = ArrayList<CartGoodsBean>()
        goodsList.forEach {
            if (it.discount == null && it.goodsId != null && it.originActivityId == null
            ) {
                goodsSingularList.add(it)
            }
        }
        // This method only filters and routes lines; the callbacks receive the line and the
        // activity and do all the special-price pricing.
        goodsSingularList.forEach {
            when (activity.participationType) {
                10 -> allGoods(activity, it, ActivitySpecialAll(it, activity))
                20 -> categoryGoods(activity, it, ActivitySpecialCategory(it, activity))
                30 -> singleGoods(activity, it, ActivitySpecialSingle(it, activity))
            }
        }
    }

    /**
     * 计算折扣
     */
    internal fun activityDiscount(activity: ActivitiesBean, goodsList: MutableList<CartGoodsBean>) {
        //过滤特价、临期商品、属于已计算过优惠的商品 --- 特价、临期商品、已计算过优惠的商品不参与活动计算
        val goodsSingularList = ArrayList<CartGoodsBean>()
        goodsList.forEach {
            if (it.discount == null && it.goodsId != null && it.originActivityId == null
            ) {
                goodsSingularList.add(it)
            }
        }
        // As in activitySpecial, the pricing happens inside the callbacks, which receive the line
        // and the activity.
        goodsSingularList.forEach {
            when (activity.participationType) {
                10 -> allGoods(activity, it, ActivityDiscountAll(it, activity))
                20 -> categoryGoods(activity, it, ActivityDiscountCategory(it, activity))
                30 -> singleGoods(activity, it, ActivityDiscountSingle(it, activity))
            }
        }
    }

    /**
     * Runs callback once unless an exclusion list names the line. noParticipationType 20 excludes
     * by category, 30 excludes by barcode, and any other type excludes nothing.
     */
    private fun allGoods(
        activity: ActivitiesBean,
        it: CartGoodsBean,
        callback: () -> Unit
    ) {
        val classifyId = it.classifyId
        val barCode = it.barCode
        when (activity.noParticipationType) {
            20 -> {
                if (activity.notJoiningClassify == null) {
                    callback()
                    return
                }
                // The match is on raw JSON text: the id must appear quoted right after "retaleId":
                // and be followed directly by a comma. A null exclusion list lets the line take
                // part.
                if (!activity.notJoiningClassify!!.contains("\"retaleId\":\"$classifyId\",")) callback()
            }
            30 -> {
                if (activity.notJoiningGoods == null) {
                    callback()
                    return
                }
                if (!activity.notJoiningGoods!!.contains("\"retaleId\":\"$barCode\",")) callback()
            }
            else -> {
                callback()
            }
        }
    }

    /**
     * Calls callback with each participateClassify entry whose retaleId equals the line's category
     * id, so the callback can read that entry's settings.
     */
    private fun categoryGoods(
        activity: ActivitiesBean, it: CartGoodsBean,
        callback: (ActivitiesGoodsBean) -> Unit
    ) {
        val classifyId = it.classifyId.toString()
        val barCode = it.barCode
        if (activity.participateClassify == null) return //参与分类未空 不参与任何商品
        // The text search is a quick check before parsing. It uses the same quoted-id-then-comma
        // pattern as allGoods.
        if (!activity.participateClassify!!.contains("\"retaleId\":\"$classifyId\",")) return //分类无此商品,下一个

        // Only barcode exclusion (type 30) is checked on this path; category exclusion does not
        // apply.
        when (activity.noParticipationType) {
            30 -> if (activity.notJoiningGoods != null && activity.notJoiningGoods!!.contains(
                    "\"retaleId\":\"$barCode\","
                )
            ) {
                return
            }
        }

        // The category JSON is parsed with Moshi into a list; a null parse result means the
        // callback is not called.
        val discountList = Moshi.Builder().build()
            .adapter<MutableList<ActivitiesGoodsBean>?>(
                Types.newParameterizedType(
                    MutableList::class.java,
                    ActivitiesGoodsBean::class.java
                )
            )
            .fromJson(activity.participateClassify)
        discountList?.forEach { bean ->
            if (bean.retaleId == classifyId) {
                callback(bean)
            }
        }
    }

    /**
     * Works like categoryGoods but matches the line's barCode against participateGoods, and it
     * checks no exclusion list.
     */
    private fun singleGoods(
        activity: ActivitiesBean, it: CartGoodsBean,
        callback: (ActivitiesGoodsBean) -> Unit
    ) {
        val barCode = it.barCode
        if (activity.participateGoods == null) return //参与商品未空 不参与任何商品
        if (!activity.participateGoods!!.contains("\"retaleId\":\"$barCode\",")) return //商品无此商品,下一个

        val discountList = Moshi.Builder().build()
            .adapter<MutableList<ActivitiesGoodsBean>?>(
                Types.newParameterizedType(
                    MutableList::class.java,
                    ActivitiesGoodsBean::class.java
                )
            )
            .fromJson(activity.participateGoods)
        discountList?.forEach { bean ->
            if (bean.retaleId == barCode) {
                callback(bean)
            }
        }
    }

    /**
     * Success carries response.data only for code 200. Every other response code and every thrown
     * exception becomes a Result.Error with a CustomException.
     */
    suspend fun verifyRefundCode(code: String): Result<Boolean> =
        withContext(dispatcher) {
            try {
                // The request body is the JSON object {"authorizationCode": code}, sent as
                // application/json.
                val paramsMap: HashMap<String, String> = HashMap()
                paramsMap["authorizationCode"] = code
                val response = RequestManager.getInstance().apiStore.verifyRefundCode(
                    Gson().toJson(paramsMap).toRequestBody("application/json".toMediaType())
                )
                Logger.i("验证退款码, response>>> $response")
                when(response.code) {
                    200 -> {
                        Logger.printer("log", "验证退款码, ${response.code}")
                        return@withContext Result.Success(response.data)
                    }
                    401 -> {
                        Logger.printer("log", "验证退款码, $response")
                        // The message is errorMsg, then msg, then an empty string, whichever is
                        // first non-null. Code 401 keeps its own number, and all other codes map
                        // to 1006.
                        val error = CustomException(401, response.errorMsg ?: response.msg ?: "")
                        return@withContext Result.Error(error)
                    }
                    else -> {
                        Logger.printer("log", "验证退款码, $response")
                        val error = CustomException(1006, response.errorMsg ?: response.msg ?: "")
                        return@withContext Result.Error(error)
                    }
                }
            } catch (e: Exception) {
                Logger.e("验证退款码, $e")
                // The failure is logged and also reported to Bugly, wrapped in an
                // IllegalArgumentException whose text includes the original exception.
                CrashReport.postCatchedException(IllegalArgumentException("验证退款码, $e"))
                // Branch order matters: ConnectException, SocketTimeoutException,
                // UnknownHostException and SSLHandshakeException are all IOExceptions. Moving the
                // IOException branch above them would send them all to SERVER_UNSTART.
                val error: CustomException = when (e) {
                    is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                    is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                    is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                    is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                    is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                    else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                }
                return@withContext Result.Error(error)
            }
        }
}
