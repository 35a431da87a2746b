/*
 * Logs a cashier in through the remote API on the injected dispatcher and saves the session
 * locally. The network call's outcome is first turned into a Result of LoginBean, with HTTP-level
 * and thrown failures mapped to CustomException codes. On success, the extension info and the
 * cashier's fields are written to the key-value store mKv, and the caller gets an empty success
 * marker. An outer handler catches any exception from the saving steps and returns it as code
 * 1008.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.Result
import com.zalsano.general.model.response.CashierAuthInfo
import com.zalsano.general.model.response.LoginBean
import com.zalsano.general.net.CustomException
import com.zalsano.general.repository.BaseRepository
import com.zalsano.general.room.Cashier
import com.zalsano.general.utils.ErrorMsg
import com.zalsano.general.utils.Logger
import com.zalsano.selecahsier.net.RequestManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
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

class LoginRepository(
    private val dispatcher: CoroutineDispatcher
) : BaseRepository() {
    /**
     * Returns Result.Success holding a bare Any() rather than the user, so callers learn only that
     * login succeeded and must read session values from mKv.
     */
    suspend fun login(params: HashMap<String, Any>): Result<Any> {
        return withContext(dispatcher) {
            try {
                val msg = "登录"
                val result: Result<LoginBean> = try {
                    val response = RequestManager.getInstance().apiStore.login(params)
                    Logger.i("$msg, response>>> $response")
                    when (response.code) {
                        200 -> {
                            Logger.printer("log", "$msg, ${response.code}")
                            Result.Success(response.data)
                        }
                        else -> {
                            Logger.printer("log", "$msg, $response")
                            // Uses errorMsg first, then msg, and falls back to an empty string
                            // when both are null.
                            val errorMsg = response.errorMsg ?: (response.msg ?: "")
                            // A 401 keeps its own code so callers can tell a rejected login apart;
                            // any other non-200 code, for example 500, becomes 1006.
                            if (response.code == 401) {
                                Result.Error(CustomException(401, errorMsg))
                            }else {
                                Result.Error(CustomException(1006, errorMsg))
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("$msg, $e")
                    // Only the message text goes to Bugly, wrapped in an IllegalArgumentException,
                    // so the caught exception's own stack trace is not the one reported.
                    CrashReport.postCatchedException(IllegalArgumentException("$msg, $e"))
                    // The IOException subtypes (connect, timeout, unknown host, SSL handshake)
                    // must stay above the IOException branch, because when takes the first match
                    // and they would otherwise all become 1002 with SERVER_UNSTART.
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
                when (result) {
                    is Result.Success -> {
                        // saveExtInfo runs here, so the login key and privilege JSON are written
                        // before the account fields further down.
                        saveExtInfo(result.data)
                        Result.Success(result.data.user)
                    }
                    is Result.Error -> {
                        result
                    }
                }

                when (result) {
                    is Result.Success -> {
                        val loginBean = result.data
                        // Values in params are read with toString, so a missing username or
                        // password key stores the text null instead of failing.
                        mKv.encode("cashier_account", params["username"].toString())
                        mKv.encode("login_pwd", params["password"].toString())
                        saveCashierToLocal(loginBean.user)
                        return@withContext Result.Success(Any())
                    }
                    is Result.Error -> result
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Result.Error(CustomException(1008, e.message ?: ""))
            }

        }
    }

    private fun saveExtInfo(loginBean: LoginBean) {
        //功能权限
        val myType = Types.newParameterizedType(MutableList::class.java, CashierAuthInfo::class.java)
        val adapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(myType)
        loginBean.user.jurisdictionPrivilege = adapter.toJson(loginBean.jurisdictionPrivilege)
        mKv.encode("loginKey", loginBean.key)
        // CASH_DIGITS is only overwritten when extInfo is present; otherwise the value from an
        // earlier login stays in mKv.
        if (loginBean.extInfo != null) {
            //数码和默认支付方式配置信息
            mKv.encode("CASH_DIGITS", loginBean.extInfo?.retailDefaultImpl)
        }
    }

    private fun saveCashierToLocal(cashier: Cashier) {
        mKv.encode("merchantId", cashier.merchantId)
        mKv.encode("store_name", cashier.storeName)
        mKv.encode("login_account", cashier.loginName)     //登录账号
        mKv.encode("storeId", cashier.storeId)
        mKv.encode("cashier_name", cashier.name) //用户名
        mKv.encode("cashierId", cashier.id)
        // A null warehouseId throws here after the keys above are already written; the outer catch
        // in login turns it into code 1008.
        mKv.encode("warehouseId", cashier.warehouseId!!)
        mKv.encode("relateType", cashier.relateType)
        mKv.encode("cashier_code", cashier.code)
        mKv.encode("merchantNo", cashier.merchantNo)
        mKv.encode("merchantName", cashier.merchantName)
        mKv.encode("merchantValidPeriod", cashier.pwdInactiveDate)
        mKv.encode("channelNo", cashier.mchntNo)
        mKv.encode("MERCHANT_CODE", cashier.merchantCode)
        mKv.encode("STORE_CODE", cashier.storeCode)
        mKv.encode("RELATE_CODE", cashier.userCode)
    }
}
