/*
 * User-facing error texts for network, timeout, server, certificate, data format and unknown
 * failures.
 */
package com.zalsano.general.utils

object ErrorMsg {
    const val NETWORK_UNAVAILABLE = "网络不可用，请检查网络连接"
    const val TIMEOUT = "连接超时，请稍后重试"
    const val SERVER_ERROR_404 = "服务器异常，请稍后重试"
    const val UNSAFE = "证书校验失败，连接不安全"
    const val SERVER_UNSTART = "无法连接服务器"
    const val DATA_FORMAT_ERROR = "数据格式错误"
    const val OTHER_ERROR = "未知错误"
}
