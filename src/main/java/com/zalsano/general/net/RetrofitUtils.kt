package com.zalsano.general.net

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitUtils private constructor() {
    /** A new builder on each access; the base URL is the `selecahsier.server` address when set. */
    val retrofitBuilder: Retrofit.Builder
        get() = Retrofit.Builder()
            .baseUrl(OKHttpUtils.server()?.resolve("/")?.toString() ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())

    companion object {
        private const val BASE_URL = "https://api.vendor-one.example/"
        private val INSTANCE by lazy { RetrofitUtils() }

        fun getInstance(): RetrofitUtils = INSTANCE
    }
}
