/*
 * Retrofit callback that saves a downloaded body to disk off the main thread and reports the saved
 * path or the failure through suspend callbacks.
 */
package com.zalsano.general.net.download

import com.zalsano.general.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Writes a downloaded body to File(dirPath, fileName) and passes its path to writeFinishCallback;
 * HTTP errors and failures go to errorCallback(message, code).
 */
class DownFileCallback(
    private val dirPath: String,
    private val fileName: String,
    private val writeFinishCallback: suspend (String?) -> Unit,
    private val errorCallback: suspend (String, Int) -> Unit
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A fresh scope per response runs the copy and both callbacks on the IO dispatcher; it is
        // tied to no lifecycle, so callbacks may run after a screen is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                // Error bodies are closed to release the connection; errorCallback gets the HTTP
                // status, e.g. 404.
                response.errorBody()?.close()
                errorCallback(FAILED, response.code())
                return@launch
            }
            try {
                val file = File(dirPath, fileName)
                file.parentFile?.mkdirs()
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                writeFinishCallback(file.absolutePath)
            } catch (e: Exception) {
                Logger.e("$FAILED, $e")
                // Write failures report code 0, as network failures do in onFailure, so 0 means
                // there is no HTTP status.
                errorCallback(FAILED, 0)
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Logger.e("$FAILED, $t")
        CoroutineScope(Dispatchers.IO).launch { errorCallback(FAILED, 0) }
    }

    private companion object {
        const val FAILED = "文件下载失败"
    }
}
