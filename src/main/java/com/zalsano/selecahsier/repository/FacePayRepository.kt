/*
 * Fetches a face-pay credential from the backend and always hands the outcome back as a Result
 * instead of throwing an ordinary exception. Both methods follow the same path: run on the
 * injected dispatcher, call an endpoint on the shared RequestManager instance, and log the
 * response. They then map the response code to Success or Error, or, when the request throws, log
 * it, report it to Bugly and turn it into a numbered CustomException. The injected dispatcher is
 * the only state the class holds.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.Result
import com.zalsano.general.model.response.RespWxAuthInfo
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger
import com.zalsano.selecahsier.model.request.WxPayAuthReq
import com.zalsano.selecahsier.net.RequestManager
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * Each call switches to the dispatcher through withContext, so callers on the main thread are not
 * blocked by the network request.
 */
class FacePayRepository(
    private val dispatcher: CoroutineDispatcher
) : BaseRepository() {

    /**
     * 获取刷脸支付凭证
     */
    suspend fun getWxAuthInfo(params: WxPayAuthReq): Result<RespWxAuthInfo> =
        withContext(dispatcher) {
            val logContent = "刷脸支付凭证"
            try {
                // A failed call or a response that cannot be parsed throws here and is handled by
                // the catch block below.
                val bean = RequestManager.getInstance().apiStore.getWxAuthInfo(params)
                Logger.i("$logContent, response>>> $bean")
                // Only 200 counts as success; 401 keeps its own code so callers can tell an auth
                // failure from the generic 1006 given to every other code.
                when (bean.code) {
                    200 -> {
                        Logger.printer("log", "$logContent, ${bean.code}")
                        Result.Success(bean.data)
                    }
                    401 -> {
                        Logger.printer("log", "$logContent, $bean")
                        // The message prefers errorMsg, then msg, and falls back to an empty
                        // string when both are null.
                        Result.Error(CustomException(401, bean.errorMsg ?: bean.msg ?: ""))
                    }
                    else -> {
                        Logger.printer("log", "$logContent, $bean")
                        Result.Error(CustomException(1006, bean.errorMsg ?: bean.msg ?: ""))
                    }
                }
            } catch (e: Exception) {
                Logger.e("$logContent, $e")
                // The exception is wrapped so the crash report text names which request failed
                // along with the original exception.
                CrashReport.postCatchedException(IllegalArgumentException("$logContent, $e"))
                // Order matters because ConnectException, SocketTimeoutException,
                // UnknownHostException and SSLHandshakeException are all IOException subclasses;
                // for example, a timeout matches first and gives 1003, not the 1002 for
                // IOException.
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
                // Ordinary exceptions are never rethrown; the caller always gets this
                // Result.Error.
                Result.Error(exception)
            }
        }

    /**
     * 获取刷脸支付凭证
     */
    suspend fun getNewWxAuthInfo(params: WxPayAuthReq): Result<RespWxAuthInfo> =
        withContext(dispatcher) {
            val logContent = "刷脸支付凭证"
            try {
                // Same flow as getWxAuthInfo above; only the endpoint called on the api store
                // differs.
                val bean = RequestManager.getInstance().apiStore.getNewWxAuthInfo(params)
                Logger.i("$logContent, response>>> $bean")
                when (bean.code) {
                    200 -> {
                        Logger.printer("log", "$logContent, ${bean.code}")
                        Result.Success(bean.data)
                    }
                    401 -> {
                        Logger.printer("log", "$logContent, $bean")
                        Result.Error(CustomException(401, bean.errorMsg ?: bean.msg ?: ""))
                    }
                    else -> {
                        Logger.printer("log", "$logContent, $bean")
                        Result.Error(CustomException(1006, bean.errorMsg ?: bean.msg ?: ""))
                    }
                }
            } catch (e: Exception) {
                Logger.e("$logContent, $e")
                CrashReport.postCatchedException(IllegalArgumentException("$logContent, $e"))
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
                Result.Error(exception)
            }
        }

}
