/*
 * Fetches goods data from the remote API and reads stored goods from the local Room database,
 * running every call on the injected dispatcher. A remote call's response goes to handleResponse,
 * which turns the server code into Result.Success or Result.Error. Any exception thrown on the way
 * goes to handleError, which logs it, reports it to Bugly and maps it to a CustomException code.
 * getSpec also saves the spec names into the goods DAO, and local lookups filter each query by the
 * storeId and merchantId read from mKv.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.Result
import com.zalsano.general.model.request.BaseSnReqBean
import com.zalsano.general.model.request.GoodsReq
import com.zalsano.general.model.response.DataBaseBean
import com.zalsano.general.model.response.ReqsBaseBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.GoodsBean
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
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.HttpException

class GoodsRepository(private val dispatcher: CoroutineDispatcher): BaseRepository() {
    /**
     * Exceptions thrown by the API call are caught and returned as Result.Error, so callers only
     * need to check the Result.
     */
    suspend fun getGoodsUrl(params: BaseSnReqBean): Result<String?> =
        withContext(dispatcher) {
            val tag = ""
            try {
                val baseResp = RequestManager.getInstance().apiStore.goodsFileUrl(params)
                handleResponse(tag, baseResp)
            } catch (e: Exception) {
                handleError(tag, e)
            }

        }

    suspend fun getGoods(params: GoodsReq): Result<DataBaseBean<GoodsBean>> =
        withContext(dispatcher) {
            val tag = "获取商品"
            try {
                val baseResp = RequestManager.getInstance().apiStore.getGoods(params)
                handleResponse(tag, baseResp)
            } catch (e: Exception) {
                handleError(tag, e)
            }
        }

    suspend fun getSpec() {
        val result = withContext(dispatcher) {
            val tag = "获取规格"
            try {
                val baseResp = RequestManager.getInstance().apiStore.getSpecNames()
                handleResponse(tag, baseResp)
            } catch (e: Exception) {
                handleError(tag, e)
            }
        }
        // Only a successful result is saved; on an error nothing is written and the caller gets no
        // signal, since the method returns Unit.
        if (result is Result.Success)
            db.goodsDao().saveSpec(result.data)
    }

    suspend fun getGoodsByKey(key: String): List<GoodsBean> = withContext(dispatcher) {
        val storeId = mKv.decodeString("storeId", "")
        val merchantId = mKv.decodeString("merchantId", "")
        db.goodsDao().getGoodsByKey(key, storeId = storeId, merchantId = merchantId)
    }

    suspend fun getSpecGoodsByKey(key: String): GoodsBean? = withContext(dispatcher) {
        val storeId = mKv.decodeString("storeId", "")
        val merchantId = mKv.decodeString("merchantId", "")
        db.goodsDao().getSpecGoodsByKey(key, storeId, merchantId)
    }

    /**
     * The key must be at least 7 characters long, or substring throws
     * StringIndexOutOfBoundsException, which this method does not catch. For example, key
     * "ab12345xyz" queries goodNo "12345".
     */
    suspend fun getWidgetByKey(key: String): GoodsBean? = withContext(dispatcher) {
        // The goods number is taken from characters 2 until 7 of the key
        val goodNo = key.substring(2, 7)
        val storeId = mKv.decodeString("storeId", "")
        val merchantId = mKv.decodeString("merchantId", "")
        db.goodsDao().queryGoodsByGoodsNo(goodNo, storeId, merchantId)
    }

    private fun <T> handleResponse(tag: String, bean: ReqsBaseBean<T>): Result<T> {
        Logger.i("$tag, response>>> $bean")
        // Only code 200 counts as success. Code 401 stays 401, and every other code becomes 1006.
        // The message is errorMsg, then msg, then an empty string, so code 500 with msg "x" gives
        // CustomException(1006, "x").
        return when (bean.code) {
            200 -> {
                Logger.printer("log", "$tag, ${bean.code}")
                // bean.data is passed through unchecked and may be null.
                Result.Success(bean.data)
            }
            401 -> {
                Logger.printer("log", "$tag, $bean")
                Result.Error(CustomException(401, bean.errorMsg ?: bean.msg ?: ""))
            }
            else -> {
                Logger.printer("log", "$tag, $bean")
                Result.Error(CustomException(1006, bean.errorMsg ?: bean.msg ?: ""))
            }
        }
    }

    private fun <T> handleError(tag: String, e: Exception): Result<T> {
        Logger.e("$tag, $e")
        // Only the tag and the exception text reach Bugly; the wrapper carries a new stack trace,
        // not the one from e.
        CrashReport.postCatchedException(IllegalArgumentException("$tag, $e"))
        // Branch order matters: ConnectException, SocketTimeoutException, UnknownHostException and
        // SSLHandshakeException are all IOExceptions, so moving the IOException branch above them
        // would map them all to 1002 SERVER_UNSTART.
        val exception = when (e) {
            is ConnectException -> CustomException(1001, ErrorMsg.NETWORK_UNAVAILABLE)
            is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
            is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
            is UnknownHostException -> CustomException(1004, ErrorMsg.NETWORK_UNAVAILABLE)
            is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
            is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
            is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
            else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
        }
        return Result.Error(exception)
    }
}
