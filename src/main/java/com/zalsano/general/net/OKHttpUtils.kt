package com.zalsano.general.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class OKHttpUtils private constructor() {
    /**
     * A new builder on each access, so callers may add their own interceptors. When the
     * `selecahsier.server` property is set, every request goes to that scheme/host/port.
     */
    val okHttp: OkHttpClient.Builder
        get() {
            val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
            server()?.let { server ->
                builder.addInterceptor(Interceptor { chain ->
                    val request = chain.request()
                    val url = request.url.newBuilder()
                        .scheme(server.scheme).host(server.host).port(server.port).build()
                    chain.proceed(request.newBuilder().url(url).build())
                })
            }
            return builder
        }

    companion object {
        private val INSTANCE by lazy { OKHttpUtils() }

        fun getInstance(): OKHttpUtils = INSTANCE

        /** The server address from the `selecahsier.server` system property, if set. */
        internal fun server(): HttpUrl? = System.getProperty("selecahsier.server")?.toHttpUrlOrNull()
    }
}
