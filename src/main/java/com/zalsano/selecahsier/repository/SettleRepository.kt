/*
 * Runs store-broadcast payments against the remote API and saves orders to the local database.
 * Each network call turns the body's status code or a thrown exception into a Result holding a
 * numeric CustomException code, and logs the outcome. If a payment is not confirmed at once, the
 * entry method hands off to a polling method. The poller queries every three seconds while the
 * payer is still paying, up to a fixed count, then returns code 1012 so the cashier can decide.
 * saveOrder stores the settle request as JSON in the local order table.
 */
package com.zalsano.selecahsier.repository

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.DianPayNewReq
import com.zalsano.general.model.request.DianPayReq
import com.zalsano.general.model.request.PayStatusReq
import com.zalsano.general.model.request.SettleReq
import com.zalsano.general.model.response.ChannelInfoBean
import com.zalsano.general.model.response.DianPayBean
import com.zalsano.general.model.response.PayResultBean
import com.zalsano.general.model.response.ResultBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.LocalOrderBean
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger
import com.zalsano.selecahsier.net.RequestManager
import com.tencent.bugly.crashreport.CrashReport
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.HttpException

/**
 * Every public suspend method switches to dispatcher through withContext. The private polling
 * methods run inside that same context, so all network and database work happens on dispatcher
 * rather than on the caller's context.
 */
class SettleRepository(private val dispatcher: CoroutineDispatcher) : BaseRepository() {

    private var cancelPayFlag: Boolean = false

    /**
     * Reads the saved channel number from the inherited mKv store, falling back to an empty string
     * when none was saved. The second field is always null here.
     */
    fun channelInfo(): ChannelInfoBean = ChannelInfoBean(mKv.decodeString("channelNo", ""), null)

    /**
     * 店播支付
     */
    suspend fun dianPay(req: DianPayReq): Result<DianPayBean> = withContext(dispatcher) {
        val tag = "店播支付"
        try {
            val response = RequestManager.getInstance().apiStore.dianPay(req)
            Logger.i("$tag, response>>> $response")
            // response.code is the status field inside the response body, not the HTTP status. It
            // is checked before the data is trusted.
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$tag, ${response.code}")
                    Result.Success(response.data)
                }
                401 -> {
                    Logger.printer("log", "$tag, $response")
                    // 401 keeps its own code so callers can tell an authorization failure apart.
                    // Any other body code collapses into 1006 with the server's message, or an
                    // empty string when both errorMsg and msg are null.
                    Result.Error(CustomException(401, response.errorMsg ?: response.msg ?: ""))
                }
                else -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(1006, response.errorMsg ?: response.msg ?: ""))
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag, $e")
            // Every caught exception is also reported to the crash service, wrapped so that its
            // message carries the tag.
            CrashReport.postCatchedException(IllegalArgumentException("$tag, $e"))
            // The connect, timeout, unknown-host and SSL handshake exceptions are all IOException
            // subclasses, so they must stay above the IOException branch. when takes the first
            // match, and moving IOException up would map all of them to 1002.
            Result.Error(
                when (e) {
                    is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                    is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                    is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                    is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                    is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                    else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                }
            )
        }.run {
            // A timeout on the pay call itself becomes 1011, because the charge may still have
            // gone through and the cashier must check with the customer. An unconfirmed success is
            // either rejected or handed to polling.
            when (this) {
                is Result.Error -> when(exception.code) {
                    1003 -> { // 超时
                        Result.Error(CustomException(1011, "当前网络较差，请与顾客核对支付结果，如已支付请进行核销处理"))
                    }
                    else -> this
                }
                is Result.Success -> {
                    Logger.printer("log", toString())
                    // Immediate success needs both fields to match. For example, result_code
                    // 000000 with any other result_msg still falls into the branch below.
                    if (!(data.result_code == "000000" && data.result_msg == "SUCCESS")) {
                        // Without reserved_mchnt_order_no there is nothing to poll by, so the call
                        // fails with 1006. With it, polling starts at queryNum 0 using
                        // req.extOrderNo.
                        if (data.reserved_mchnt_order_no == null)
                            Result.Error(CustomException(1006, "当前不能支付"))
                        else // 再次查询支付结果
                            payStatusQuery(req.extOrderNo, data.reserved_mchnt_order_no!!)
                    } else this
                }
            }
        }
    }

    /**
     * 支付状态查询
     */
    private suspend fun payStatusQuery(orderNo: String, outOrderNo: String, queryNum: Int = 0): Result<DianPayBean> {
        // The delay runs before the limit check, so even the first poll waits three seconds.
        // Starting from 0, queries run for queryNum 0 to 10, eleven in all, and the twelfth call
        // returns 1012 after about 36 seconds of waiting.
        delay(3000)
        if (queryNum > 10) // 查询十次还没有查出支付状态结果，交给收银员做判断
            return Result.Error(CustomException(1012, "未查询到支付结果，是否继续查询"))

        val tag = "支付状态查询"
        return when (val result = try {
            // Only outOrderNo is sent. orderNo is just carried along to the next attempt.
            val response = RequestManager.getInstance().apiStore.payStatusQuery(PayStatusReq(outOrderNo))
            Logger.i("$tag, response>>> $response")
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$tag, ${response.code}")
                    Result.Success(response.data)
                }
                401 -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(401, response.errorMsg ?: response.msg ?: ""))
                }
                else -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(1006, response.errorMsg ?: response.msg ?: ""))
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag, $e")
            CrashReport.postCatchedException(IllegalArgumentException("$tag, $e"))
            Result.Error(
                when (e) {
                    is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                    is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                    is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                    is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                    is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                    else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                }
            )
        }) {
            is Result.Success -> {
                // data is parsed by Gson into a DianPayBean. Null data yields the 1006
                // payment-failed error below.
                result.data?.let { payStatus ->
                    val bean = Gson().fromJson(payStatus, DianPayBean::class.java)
                    // result_code 000000 alone is not enough. trans_stat SUCCESS confirms,
                    // USERPAYING polls again with queryNum + 1, and any other state fails with the
                    // server's result_msg. result_code 9999 is also polled again, whatever
                    // trans_stat says.
                    if (bean.result_code == "000000")
                        if (bean.trans_stat == "SUCCESS") {
                            Result.Success(bean)
                        } else if (bean.trans_stat == "USERPAYING") {
                            payStatusQuery(orderNo, outOrderNo,queryNum + 1)
                        } else {
                            Result.Error(CustomException(1006, bean.result_msg))
                        }
                    else if (bean.result_code == "9999")
                        payStatusQuery(orderNo, outOrderNo, queryNum + 1)
                    else
                        Result.Error(CustomException(1006, bean.result_msg))

                } ?: Result.Error(CustomException(1006, "支付失败"))
            }
            is Result.Error -> {
                // A query timeout is returned with the same code and message as running out of
                // attempts, so the caller handles both the same way. Other errors, such as 401,
                // pass through unchanged.
                if (result.exception.code == 1003)
                    Result.Error(CustomException(1012, "未查询到支付结果，是否继续查询"))
                else result
            }
        }
    }

    /**
     * 店播支付(新)
     */
    suspend fun dianPayNew(req: DianPayNewReq): Result<DianPayBean> = withContext(dispatcher) {
        // Unlike dianPay, errors from this pay call, timeouts included, are returned as they are,
        // with no remapping.
        val tag = "店播支付"
        when (val result = try {
            val response = RequestManager.getInstance().apiStore.dianPayNew(req)
            Logger.i("$tag, response>>> $response")
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$tag, ${response.code}")
                    Result.Success(response.data)
                }
                401 -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(401, response.errorMsg ?: response.msg ?: ""))
                }
                else -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(1006, response.errorMsg ?: response.msg ?: ""))
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag, $e")
            CrashReport.postCatchedException(IllegalArgumentException("$tag, $e"))
            Result.Error(
                when (e) {
                    is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                    is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                    is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                    is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                    is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                    else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                }
            )
        }) {
            is Result.Error -> result
            is Result.Success -> {
                // Null data returns 1006 DATA_FORMAT_ERROR. Any result short of immediate success
                // starts polling with req.orderNo and the returned mchnt_order_no and order_id.
                result.data?.let {
                    val bean = Gson().fromJson(it, PayResultBean::class.java)
                    // Immediate success needs result_code 000000 and trans_stat SUCCESS. The
                    // returned DianPayBean carries only mchnt_order_no, with its first three
                    // fields empty.
                    if (bean.result_code == "000000" && bean.trans_stat == "SUCCESS") {
                        return@withContext Result.Success(DianPayBean(
                            "", "", "", bean.mchnt_order_no))
                    } else {
                        // 未直接支付成功，轮询支付状态
                        return@withContext payNewStatusQuery(req.orderNo, bean.mchnt_order_no, bean.order_id)
                    }
                } ?: return@withContext Result.Error(CustomException(1006, ErrorMsg.DATA_FORMAT_ERROR))
            }
        }
    }

    /**
     * NEW：支付状态查询
     */
    private tailrec suspend fun payNewStatusQuery(orderNo: String, outOrderNo: String? = null, orderId: String?, queryNum: Int = 1): Result<DianPayBean> {
        // queryNum starts at 1 here, so at most ten queries run (1 to 10). The eleventh call
        // returns 1012 after about 33 seconds of delays in total.
        delay(3000)
        if (queryNum > 10) // 查询十次还没有查出支付状态结果，交给收银员做判断
            return Result.Error(CustomException(1012, "未查询到支付结果，是否继续查询"))

        val tag = "支付状态查询"
        return when (val result = try {
            // The query is sent with orderNo and orderId. outOrderNo is not sent and is only
            // echoed into the success result.
            val response = RequestManager.getInstance().apiStore.payNewStatusQuery(PayStatusReq(orderNo, orderId))
            Logger.i("$tag, response>>> $response")
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$tag, ${response.code}")
                    Result.Success(response.data)
                }
                401 -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(401, response.errorMsg ?: response.msg ?: ""))
                }
                else -> {
                    Logger.printer("log", "$tag, $response")
                    Result.Error(CustomException(1006, response.errorMsg ?: response.msg ?: ""))
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag, $e")
            CrashReport.postCatchedException(IllegalArgumentException("$tag, $e"))
            Result.Error(
                when (e) {
                    is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                    is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                    is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                    is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                    is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                    is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                    else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                }
            )
        }) {
            is Result.Success -> {
                val bean = result.data as ResultBean
                // Only trans_stat is examined here, and result_code is not consulted. SUCCESS
                // builds a DianPayBean with outOrderNo as its only non-empty field.
                if (bean.trans_stat == "SUCCESS") {
                    return Result.Success(DianPayBean("",
                        "",
                        "",
                        outOrderNo))
                } else if (bean.trans_stat == "USERPAYING") {
                    // USERPAYING polls again with queryNum + 1. Any other status ends with 1006
                    // DATA_FORMAT_ERROR.
                    payNewStatusQuery(orderNo, outOrderNo, orderId,queryNum + 1)
                } else {
                    Result.Error(CustomException(1006, ErrorMsg.DATA_FORMAT_ERROR))
                }
            }
            is Result.Error -> {
                // As in payStatusQuery, a query timeout becomes 1012 so the cashier can choose to
                // keep querying.
                if (result.exception.code == 1003)
                    Result.Error(CustomException(1012, "未查询到支付结果，是否继续查询"))
                else result
            }
        }
    }

    /**
     * 保存订单
     */
    suspend fun saveOrder(settle: SettleReq, payFinish: Boolean) = withContext(dispatcher) {
        // The whole SettleReq is stored as JSON text alongside settle.orderNo. merchantId is read
        // with no default, while storeId falls back to an empty string.
        val localOrderBean = Gson().toJson(settle)
        val merchantId = mKv.decodeString("merchantId")
        val storeId = mKv.decodeString("storeId", "")
        val currentTimeMillis = TimeUtils.getNowMills()
        // Each record gets the current time in milliseconds, a fixed false flag and payFinish as
        // given. Only finished payments are also written to the orders log.
        db.orderDao()
            .insert(LocalOrderBean(settle.orderNo ,localOrderBean, merchantId, storeId, false,payFinish,
                currentTimeMillis))
        if (payFinish) Logger.printer("orders", localOrderBean)
    }
}
