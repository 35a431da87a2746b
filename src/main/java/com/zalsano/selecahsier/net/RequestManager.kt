/*
 * Keeps one process-wide RequestManager whose ApiStore is built from the shared Retrofit and
 * OkHttp builders. request checks connectivity, calls beforeCallback and awaits the Call; parse
 * then sends the envelope to successCallback or errorCallback, and complete always runs last.
 * downFile builds a separate ApiStore with a progress interceptor and enqueues the download on a
 * DownFileCallback.
 */
package com.zalsano.selecahsier.net

import com.blankj.utilcode.util.NetworkUtils
import com.zalsano.general.model.response.ReqsBaseBean
import com.zalsano.general.net.OKHttpUtils
import com.zalsano.general.net.RetrofitUtils
import com.zalsano.general.net.download.DownFileCallback
import com.zalsano.general.net.download.DownloadInterceptor
import com.zalsano.general.net.download.ProgressResponseListener
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger

import java.io.IOException
import kotlinx.coroutines.CancellationException
import java.net.ConnectException
import java.net.SocketTimeoutException

import org.json.JSONException

import retrofit2.Call
import retrofit2.HttpException
import retrofit2.await

class RequestManager private constructor() {
    /**
     * Built once, on first access, and reused by every later caller.
     */
    val apiStore: ApiStore by lazy {
        RetrofitUtils.getInstance().retrofitBuilder
            .client(OKHttpUtils.getInstance().okHttp.build())
            .build()
            .create(ApiStore::class.java)
    }

    companion object {
        private var INSTANCE: RequestManager? = null

        /**
         * The unlocked read returns an existing instance quickly, and the second check inside the
         * lock stops two threads from both creating one.
         */
        fun getInstance(): RequestManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RequestManager().also { INSTANCE = it }
            }
        }
    }


    suspend fun <T> request(
        methodName: String,
        call: Call<ReqsBaseBean<T>>,
        showDialog: Boolean,
        successCallback: (data: T) -> Unit,
        errorCallback: (msg: String, code: Int) -> Unit,
        beforeCallback: (show: Boolean, hasNetwork: Boolean) -> Boolean,
        complete: () -> Unit
    ) {
        try {
            // Without a network the call is never awaited and no error callback fires;
            // beforeCallback receives hasNetwork false, and the finally block still runs complete.
            val hasNetwork = NetworkUtils.isAvailable()
            if (!hasNetwork) {
                beforeCallback(showDialog, false)
                return
            }
            beforeCallback(showDialog, hasNetwork)
            val result = call.await()
            parse(methodName, result, successCallback, errorCallback)
        } catch (e: CancellationException) {
            throw e // the caller's scope was cancelled: no error to report
        } catch (e: Exception) {
            // Order matters because ConnectException and SocketTimeoutException are both
            // IOExceptions and must be tested before the IOException branch. Any HttpException
            // gets the 404 text, whatever its status.
            when (e) {
                is ConnectException -> {
                    errorCallback(ErrorMsg.NETWORK_UNAVAILABLE, 0)
                }
                is SocketTimeoutException -> errorCallback(ErrorMsg.TIMEOUT, 0) //连接超时异常
                is HttpException -> errorCallback(ErrorMsg.SERVER_ERROR_404, 0) //服务器返回异常, 404错误
                is IOException -> errorCallback(ErrorMsg.SERVER_UNSTART, 0) //IO异常
                is JSONException -> errorCallback(ErrorMsg.DATA_FORMAT_ERROR, 0) //JSON数据解析异常
                else -> {
                    errorCallback(ErrorMsg.OTHER_ERROR, 0) //其他异常
                    e.printStackTrace()
                }
            }
            Logger.e(e.message)
        } finally {
            complete()
        }
    }


    fun downFile(
        path: String,
        dirPath: String,
        fileName: String,
        progressListener: ProgressResponseListener,
        writeFinishCallback: suspend (version: String?) -> Unit,
        errorCallback: suspend (msg: String, code: Int) -> Unit,
    ) {
        // 相对路径补全为完整下载地址
        val tempPath: String = if (path.startsWith("http")) {
            path
        } else {
            "https://www.vendor-two.example/" + path
        }
        // Each download gets a fresh ApiStore, so its own progress listener is attached to its
        // client.
        val api = downApiStore(progressListener)
        api.downFile(tempPath)
            .enqueue(DownFileCallback(dirPath, fileName, writeFinishCallback, errorCallback))
    }

    private fun downApiStore(progressListener: ProgressResponseListener): ApiStore {
        return RetrofitUtils.getInstance().retrofitBuilder
            .client(
                OKHttpUtils.getInstance().okHttp
                    .addInterceptor(DownloadInterceptor(progressListener))
                    .build()
            ).build()
            .create(ApiStore::class.java)
    }

    private fun <T> parse(
        method: String,
        result: ReqsBaseBean<T>,
        successCallback: (data: T) -> Unit,
        errorCallback: (msg: String, code: Int) -> Unit,
    ) {
        Logger.i(method + ", response>>> " + result.data)
        // Only code 200 counts as success. For any other code, errorMsg is reported if it is set
        // and msg otherwise, together with the server's code; for example, code 401 with a null
        // errorMsg reports msg and 401.
        if (result.code == 200) {
            successCallback(result.data)
        } else {
            errorCallback(result.errorMsg ?: result.msg, result.code)
        }

    }
}
