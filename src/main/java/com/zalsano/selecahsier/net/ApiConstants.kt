/*
 * Endpoint paths and absolute addresses for order sync and for two generations of the barcode
 * payment, payment query, order verification and face-authorization services.
 */
package com.zalsano.selecahsier.net

/**
 * api接口地址
 */
internal object ApiConstants {

    const val SYNC_ORDER_API = "/api/android/order/sync/V0.0.1" //订单同步接口
    const val DIAN_PAY_API = "https://api.vendor-one.example/api/app/ext/fuiou/pay/V0.0.2" //付呗支付
    const val DIAN_PAY_QUERY_API = "https://api.vendor-one.example/api/app/ext/fuiou/query/V_0.0.2" //付呗支付结果查询

    /**
     * Entries marked new point at a second host; each old entry has a new counterpart, and face
     * authorization exists only in the new form.
     */
    const val DIAN_PAY_NEW_API = "https://pay.vendor-two.example/api/service/product/pay/V2/micropay" //新版付呗支付
    const val DIAN_PAY_NEW_QUERY_API = "https://pay.vendor-two.example/api/service/product/pay/V1/query/pay" //新版付呗支付结果查询
    const val DIAN_VERIFY_ORDER_OLD_API = "https://api.vendor-one.example/api/chaos/dbyShopPayRecord/ext/sass/order/list" //支付验证旧版付呗订单
    const val DIAN_VERIFY_ORDER_NEW_API = "https://pay.vendor-two.example/api/service/prPayRecord/sass/order/list" //支付验证新版付呗订单
    const val FACE_AUTH_NEW_API = "https://pay.vendor-two.example/api/service/product/pay/V1/face" //新版刷脸认证支付
}
