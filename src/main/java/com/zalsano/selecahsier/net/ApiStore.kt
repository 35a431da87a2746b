/*
 * Retrofit interface for the cashier backend and the payment services; Retrofit turns each method
 * into an HTTP call from its annotations. Every call except downFile is a suspend function that
 * returns the parsed ReqsBaseBean envelope directly and throws HttpException on a non-2xx status.
 * downFile instead returns a Call, which RequestManager enqueues on a client that carries a
 * download progress interceptor. Relative paths resolve against the base URL of the shared
 * Retrofit builder, while methods with a full address in their annotation bypass it.
 */
package com.zalsano.selecahsier.net

import com.zalsano.general.model.request.BaseSnReqBean
import com.zalsano.general.model.request.DianPayNewReq
import com.zalsano.general.model.request.DianPayReq
import com.zalsano.general.model.request.GoodsReq
import com.zalsano.general.model.request.MemberBeanReq
import com.zalsano.general.model.request.PayStatusReq
import com.zalsano.general.model.request.SyncOrderReq
import com.zalsano.general.model.response.DataBaseBean
import com.zalsano.general.model.response.DianPayBean
import com.zalsano.general.model.response.LoginBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.model.response.PayStatusBean
import com.zalsano.general.model.response.ReqsBaseBean
import com.zalsano.general.model.response.RespWxAuthInfo
import com.zalsano.general.model.response.ResultBean
import com.zalsano.general.model.response.SyncOrdersBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.room.GoodsBean
import com.zalsano.general.room.SpecBean
import com.zalsano.selecahsier.model.request.WxPayAuthReq

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * login sends its map as form fields plus fixed headers, and logout sends sn as a single form
 * field that Retrofit omits when it is null. verifyRefundCode takes a prebuilt RequestBody, so the
 * caller chooses both the body and its media type.
 */
interface ApiStore {

    /**
     * Streaming keeps the body from being buffered in memory, so a large file can be written as it
     * is read; the full address is supplied per call through Url.
     */
    @Streaming
    @GET
    fun downFile(@Url url: String): Call<ResponseBody>

    //下载商品数据源
    @Headers("Action: download")
    @POST("/api/android/goods/all/goods/url")
    suspend fun goodsFileUrl(@Body params: BaseSnReqBean): ReqsBaseBean<String?>

    /**
     * 获取本店所有可用活动
     */
    @POST("/api/android/billOrder/activity")
    suspend fun getActivities(): ReqsBaseBean<MutableList<ActivitiesBean>>

    //登录
    @Headers("loginType: 30", "SIGN: true")
    @FormUrlEncoded
    @POST("/api/login")
    suspend fun login(@FieldMap params: HashMap<String, Any>): ReqsBaseBean<LoginBean>

    //退出登录
    @Headers("loginType: 30")
    @FormUrlEncoded
    @POST("/api/logout")
    suspend fun logout(@Field("sn") deviceSn: String?): ReqsBaseBean<Any?>?

    /**
     * 查询可用商品
     */
    @POST("/api/android/goods/page")
    suspend fun getGoods(@Body params: GoodsReq): ReqsBaseBean<DataBaseBean<GoodsBean>>

    //获取商品后台定义的规格名字
    @POST("/api/eros/as/asGoodsSpecs/list")
    suspend fun getSpecNames(): ReqsBaseBean<List<SpecBean>>

    //定时查询本地运行状态
    @GET("/api/android/billOrder/monitor/status")
    suspend fun heartDetect(@Query("sn") sn: String?): ReqsBaseBean<Any?>

    /**
     * The request body is serialized from MemberBeanReq by the converter configured on the shared
     * Retrofit builder.
     */
    @POST("/api/android/member/query")
    suspend fun memberQuery(@Body params: MemberBeanReq): ReqsBaseBean<MemberBean>

    /**
     * Uses the same relative path as SYNC_ORDER_API in ApiConstants, so changing one without the
     * other makes them disagree.
     */
    @POST("/api/android/order/sync/V0.0.1")
    suspend fun syncOrder(@Body params: SyncOrderReq): ReqsBaseBean<SyncOrdersBean>

    /**
     * 获取微信认证支付授权码
     */
    @POST("/api/android/order/getAuthInfo/V0.0.1")
    suspend fun getWxAuthInfo(@Body params: WxPayAuthReq): ReqsBaseBean<RespWxAuthInfo>

    /**
     * 付呗微信条码支付
     */
    @POST("https://api.vendor-one.example/api/app/ext/fuiou/pay/V0.0.2")
    suspend fun dianPay(@Body params: DianPayReq): ReqsBaseBean<DianPayBean>

    /**
     * 付呗微信条码支付（新版）
     */
    @POST("https://pay.vendor-two.example/api/service/product/pay/V2/micropay")
    suspend fun dianPayNew(@Body params: DianPayNewReq): ReqsBaseBean<String>

    /**
     * 查询付呗支付结果
     *
     */
    @POST(value = "https://api.vendor-one.example/api/app/ext/fuiou/query/V_0.0.2")
    suspend fun payStatusQuery(@Body params: PayStatusReq): ReqsBaseBean<String>

    /**
     * 查询付呗支付结果（新版）
     *
     */
    @POST(value = "https://pay.vendor-two.example/api/service/product/pay/V1/query/pay")
    suspend fun payNewStatusQuery(@Body params: PayStatusReq): ReqsBaseBean<ResultBean?>

    // 查询旧版付呗是否生成对应订单
    @POST(value = "https://api.vendor-one.example/api/chaos/dbyShopPayRecord/ext/sass/order/list")
    suspend fun verifyOldOrder(@Body params: PayStatusReq): ReqsBaseBean<List<PayStatusBean>>

    // 查询新版付呗是否生成对应订单
    @POST(value = "https://pay.vendor-two.example/api/service/prPayRecord/sass/order/list")
    suspend fun verifyNewOrder(@Body params: PayStatusReq): ReqsBaseBean<List<PayStatusBean>>

    /**
     * 获取微信支付新版本的授权码信息
     */
    @POST(value = "https://pay.vendor-two.example/api/service/product/pay/V1/face")
    suspend fun getNewWxAuthInfo(@Body params: WxPayAuthReq): ReqsBaseBean<RespWxAuthInfo>

    /**
     *  退款授权码校验
     */
    @POST(value = "/api/android/billOrder/check/authorization/code")
    suspend fun verifyRefundCode(@Body params: RequestBody): ReqsBaseBean<Boolean>
}
