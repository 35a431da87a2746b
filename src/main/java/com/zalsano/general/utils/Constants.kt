package com.zalsano.general.utils

import android.os.Build
import com.blankj.utilcode.util.DeviceUtils
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

object Constants {
    private val seq = AtomicInteger(Random.nextInt(10000))

    /** prefix + yyyyMMddHHmmss + 4 digits, unique per call within the process. */
    fun geneOrderNo(prefix: String): String =
        prefix + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date()) +
            String.format(Locale.ROOT, "%04d", seq.getAndIncrement() % 10000)

    /** The device's Android id (a stable hash of the build when there is none). */
    val deviceUniqueId: String by lazy {
        runCatching { DeviceUtils.getAndroidID() }.getOrNull().orEmpty()
            .ifEmpty { md5(Build.FINGERPRINT + Build.MODEL).substring(0, 16) }
    }

    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Money text with two decimals. */
    fun format(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

    fun removeLast(text: String): String = text.dropLast(1)
}
