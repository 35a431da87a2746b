/*
 * Queries a member through the remote API on an injected dispatcher and turns the response into a
 * Result of MemberBean. A 200 code returns the response data, while 401 and other codes become
 * CustomException errors carrying the server message. Thrown exceptions are logged, reported to
 * Bugly and mapped to fixed error codes. Nothing is saved locally.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.Result
import com.zalsano.general.model.request.MemberBeanReq
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger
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

class MemberRepository(
    private val dispatcher: CoroutineDispatcher
) :BaseRepository(){
    /**
     * Exceptions from the request or its parsing are caught inside the withContext block and come
     * back as Result.Error, so callers branch on the result type rather than on a try.
     */
    suspend fun queryMemberByKey(params: MemberBeanReq): Result<MemberBean> {
        return withContext(dispatcher) {
            val msg = "查询会员"
            try {
                val response = RequestManager.getInstance().apiStore.memberQuery(params)
                Logger.i("$msg, response>>> $response")
                when (response.code) {
                    200 -> {
                        Logger.printer("log", "$msg, ${response.code}")
                        Result.Success(response.data)
                    }
                    else -> {
                        Logger.printer("log", "$msg, $response")
                        // Same fallback as in login: errorMsg, then msg, then an empty string.
                        val errorMsg = response.errorMsg ?: (response.msg ?: "")
                        // For example, code 401 gives CustomException(401, message), while 403
                        // gives code 1006 with the same message.
                        if (response.code == 401) {
                            Result.Error(CustomException(401, errorMsg))
                        }else {
                            Result.Error(CustomException(1006, errorMsg))
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("$msg, $e")
                CrashReport.postCatchedException(IllegalArgumentException("$msg, $e"))
                // Branch order matters because ConnectException, SocketTimeoutException,
                // UnknownHostException and SSLHandshakeException are all IOException subtypes;
                // moving the IOException branch up would map every one of them to 1002.
                Result.Error(
                    when (e) {
                        is ConnectException -> CustomException(
                            1001,
                            ErrorMsg.NETWORK_UNAVAILABLE
                        )
                        is SocketTimeoutException -> CustomException(1003, ErrorMsg.TIMEOUT)
                        is HttpException -> CustomException(1004, ErrorMsg.SERVER_ERROR_404)
                        is UnknownHostException -> CustomException(
                            1004,
                            ErrorMsg.NETWORK_UNAVAILABLE
                        )
                        is SSLHandshakeException -> CustomException(1002, ErrorMsg.UNSAFE)
                        is IOException -> CustomException(1002, ErrorMsg.SERVER_UNSTART)
                        is JSONException -> CustomException(1002, ErrorMsg.DATA_FORMAT_ERROR)
                        else -> CustomException(1010, ErrorMsg.OTHER_ERROR)
                    }
                )
            }
        }
    }
}
