/*
 * Wraps remote API calls and local database writes in suspend functions that each switch to the
 * injected dispatcher. heartDetect and downloadActive make one request and turn the reply into a
 * Result: code 200 becomes Success with the payload, 401 stays 401, any other code becomes 1006,
 * and a thrown exception is logged, reported to the crash reporter and mapped to a numbered
 * CustomException. saveActivite takes the same bean type downloadActive returns, fills derived
 * JSON and timestamp fields on each bean, then stores the list through the activities DAO.
 * syncOrder reads unsynced orders from the database, posts them in one request and deletes local
 * rows based on the order numbers the server returns.
 */
package com.zalsano.selecahsier.repository

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.SettleReq
import com.zalsano.general.model.request.SyncOrderReq
import com.zalsano.general.model.response.ActivitiReductBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.Constants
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
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.HttpException

/**
 * The db handle and the mKv key-value store used below come from BaseRepository; the dispatcher
 * decides which thread every method body runs on.
 */
class MainRepository(private val dispatcher: CoroutineDispatcher) : BaseRepository() {

    /**
     * 心跳检测
     */
    suspend fun heartDetect(): Result<Any?> = withContext(dispatcher) {
        // The label prefixes every log line and crash report from this call, so failures from
        // different calls can be told apart.
        val label = "心跳"
        try {
            // The device id from Constants is the only argument, so the server sees the same id on
            // each heartbeat.
            val response = RequestManager.getInstance().apiStore.heartDetect(Constants.deviceUniqueId)
            Logger.i("$label, response>>> $response")
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$label, ${response.code}")
                    return@withContext Result.Success(response.data)
                }
                // A 401 keeps its own code rather than being folded into 1006, so callers can
                // treat it apart from other server errors; the message falls back from errorMsg to
                // msg to an empty string.
                401 -> {
                    Logger.printer("log", "$label, $response")
                    return@withContext Result.Error(
                        CustomException(
                            401,
                            response.errorMsg ?: response.msg ?: ""
                        )
                    )
                }
                else -> {
                    Logger.printer("log", "$label, $response")
                    return@withContext Result.Error(
                        CustomException(
                            1006,
                            response.errorMsg ?: response.msg ?: ""
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("$label, $e")
            // The exception is wrapped in an IllegalArgumentException whose message carries the
            // label, so the report is sent without crashing the app.
            CrashReport.postCatchedException(IllegalArgumentException("$label, $e"))
            // Branch order matters: ConnectException, SocketTimeoutException, UnknownHostException
            // and SSLHandshakeException are all IOException subclasses, so moving the IOException
            // branch above them would turn, for example, a timeout's 1003 into 1002.
            val customException = when (e) {
                is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
            }
            return@withContext Result.Error(customException)
        }
    }

    /**
     * 下载活动
     */
    suspend fun downloadActive(): Result<MutableList<ActivitiesBean>> = withContext(dispatcher) {
        // Follows the same code mapping and exception mapping as heartDetect; on 200 the Success
        // carries the server's activity list as returned.
        val label = "下载活动"
        try {
            val response = RequestManager.getInstance().apiStore.getActivities()
            Logger.i("$label, response>>> $response")
            when (response.code) {
                200 -> {
                    Logger.printer("log", "$label, ${response.code}")
                    return@withContext Result.Success(response.data)
                }
                401 -> {
                    Logger.printer("log", "$label, $response")
                    return@withContext Result.Error(
                        CustomException(
                            401,
                            response.errorMsg ?: response.msg ?: ""
                        )
                    )
                }
                else -> {
                    Logger.printer("log", "$label, $response")
                    return@withContext Result.Error(
                        CustomException(
                            1006,
                            response.errorMsg ?: response.msg ?: ""
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("$label, $e")
            CrashReport.postCatchedException(IllegalArgumentException("$label, $e"))
            val customException = when (e) {
                is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
            }
            return@withContext Result.Error(customException)
        }
    }

    /**
     * Mutates each bean in the caller's list in place, then hands the whole list to the DAO in one
     * call, so the caller's list also carries the new fields afterwards.
     */
    suspend fun saveActivite(actives: MutableList<ActivitiesBean>) {
        withContext(dispatcher) {

            // For participationType 20 the serialized activityMapList goes to participateClassify
            // and for 30 to participateGoods; any other value leaves both fields as they were.
            actives.forEach { activite ->
                // 设置活动子项
                if (activite.participationType == 20) {
                    // 分类
                    activite.participateClassify = Moshi.Builder().build().adapter<MutableList<ActivitiesGoodsBean>>(
                        Types.newParameterizedType(MutableList::class.java, ActivitiesGoodsBean::class.java)
                    ).toJson(activite.activityMapList)

                } else if (activite.participationType == 30) {
                    // 单品
                    activite.participateGoods = Moshi.Builder().build().adapter<MutableList<ActivitiesGoodsBean>>(
                        Types.newParameterizedType(MutableList::class.java, ActivitiesGoodsBean::class.java)
                    ).toJson(activite.activityMapList)
                }

                // Checked independently of participationType, so one activity can fill both a
                // participate field and a notJoining field from the same activityMapList.
                if (activite.noParticipationType == 20) {
                    // 分类
                    activite.notJoiningClassify = Moshi.Builder().build().adapter<MutableList<ActivitiesGoodsBean>>(
                        Types.newParameterizedType(MutableList::class.java, ActivitiesGoodsBean::class.java)
                    ).toJson(activite.activityMapList)
                } else if (activite.noParticipationType == 30) {
                    // 单品
                    activite.notJoiningGoods = Moshi.Builder().build().adapter<MutableList<ActivitiesGoodsBean>>(
                        Types.newParameterizedType(MutableList::class.java, ActivitiesGoodsBean::class.java)
                    ).toJson(activite.activityMapList)
                }

                // Both times are parsed with the pattern yyyy-MM-dd HH:mm:ss in the device's
                // default locale and time zone, so the stored millis depend on the device's zone
                // setting.
                activite.startTimestamp = TimeUtils.string2Millis(activite.startTime, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))
                activite.endTimestamp = TimeUtils.string2Millis(activite.endTime, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))

                // Runs for every activity whatever its types, so fullReduceOrDis always holds the
                // JSON of detailList.
                activite.fullReduceOrDis = Moshi.Builder().build().adapter<MutableList<ActivitiReductBean?>?>(
                    Types.newParameterizedType(MutableList::class.java, ActivitiReductBean::class.java)
                ).toJson(activite.detailList)

            }
            // Runs only after every bean has been updated, so the stored rows include the derived
            // fields.
            db.activitiesDao().saveActivities(actives)
        }
    }

    suspend fun syncOrder(): Result<Boolean> =
        withContext(dispatcher) {
            // Merchant and store ids come from the key-value store and scope the query to orders
            // of the current store.
            val merchantId = mKv.decodeString("merchantId")
            val storeId = mKv.decodeString("storeId", "")
            val noSyncOrder = db.orderDao().queryNoSyncOrder(merchantId, storeId)
            val noSyncOrderTemp = arrayListOf<SettleReq?>()
            // Each order's orderDetail is parsed with Gson outside the try below, so a parse
            // failure here is not mapped to a CustomException.
            noSyncOrder.forEach { order ->
                val settleReq = Gson().fromJson<SettleReq>(order.orderDetail, SettleReq::class.java)
                // Orders with an empty payOrderList are left out of the request; for example, with
                // three unsynced orders of which one has no payments, the request carries two.
                if (settleReq.payOrderList.isNotEmpty()) {
                    noSyncOrderTemp.add(settleReq)
                }
            }

            if (noSyncOrderTemp.isEmpty()) {
                // Nothing to send, including when every unsynced order has an empty payOrderList,
                // counts as success without any network call.
                return@withContext Result.Success(true)
            } else {
                val label = "同步订单"
                // Unlike the other methods, the try/catch is used as an expression, so the Result
                // can be examined below before returning.
                val response = try {
                    val syncOrderReq = SyncOrderReq(noSyncOrderTemp, Constants.deviceUniqueId)
                    val response = RequestManager.getInstance().apiStore.syncOrder(syncOrderReq)
                    Logger.i("$label, response>>> $response")
                    when (response.code) {
                        200 -> {
                            Logger.printer("log", "$label, ${response.code}")
                            Result.Success(response.data)
                        }
                        401 -> {
                            Logger.printer("log", "$label, $response")
                            Result.Error(
                                CustomException(
                                    401,
                                    response.errorMsg ?: response.msg ?: ""
                                )
                            )
                        }
                        else -> {
                            Logger.printer("log", "$label, $response")
                            Result.Error(
                                CustomException(
                                    1006,
                                    response.errorMsg ?: response.msg ?: ""
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("$label, $e")
                    CrashReport.postCatchedException(IllegalArgumentException("$label, $e"))
                    val customException = when (e) {
                        is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
                        is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                        is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                        is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
                        is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                        is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                        is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                        else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                    }
                    Result.Error(customException)
                }

                // Drop the local orders the server did not report back
                return@withContext if (response is Result.Success) {
                    // Example: if orders A and B were sent and the server returns orderList
                    // containing only B, A's row is deleted and B's is kept.
                    response.data.let { data ->
                        noSyncOrder.forEach { order ->
                            if (data.orderList != null && !data.orderList.contains(order.orderNo) &&
                                noSyncOrderTemp.any { it?.orderNo == order.orderNo }) {
                                // Deletes only a sent order when the server returned a non-null
                                // orderList that lacks its orderNo; a null list keeps every local
                                // order, and orders left out of the request for an empty
                                // payOrderList are kept.
                                db.orderDao().delete(order)
                            }
                        }
                    }
                    // Success(true) is returned no matter how many rows were deleted, including
                    // none.
                    Result.Success(true)
                } else {
                    // Every failure, including a 401, is reported as code 1006 here; only the
                    // message from the mapped exception is kept.
                    Result.Error(CustomException(1006, (response as Result.Error).exception.errMsg))
                }
            }
        }
}
