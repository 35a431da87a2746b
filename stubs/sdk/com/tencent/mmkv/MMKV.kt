// Stand-in for MMKV (its storage is native code that can't load on the JVM): a key-value store in SharedPreferences.
package com.tencent.mmkv

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

/** Values live in the app's SharedPreferences file "mmkv_default" of the context last given to [initialize]. */
class MMKV private constructor() {
    private val prefs get() = checkNotNull(context) { "MMKV.initialize not called" }.getSharedPreferences("mmkv_default", 0)

    /** Stores a String, Int, Long, Float, Double, Boolean or Parcelable; null removes the key. */
    fun encode(key: String, value: Any?) {
        val edit = prefs.edit()
        when (value) {
            null -> edit.remove(key)
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is Parcelable -> {
                val parcel = Parcel.obtain()
                value.writeToParcel(parcel, 0)
                edit.putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP))
                parcel.recycle()
            }
            else -> edit.putString(key, value.toString())
        }
        edit.commit()
    }

    fun decodeString(key: String): String? = prefs.all[key]?.toString()

    fun decodeString(key: String, defaultValue: String): String = decodeString(key) ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean = false) = prefs.all[key] as? Boolean ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int = 0) = number(key)?.toInt() ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long = 0) = number(key)?.toLong() ?: defaultValue

    fun decodeFloat(key: String, defaultValue: Float = 0f) = number(key)?.toFloat() ?: defaultValue

    fun <T : Parcelable> decodeParcelable(key: String, clazz: Class<T>): T? {
        val bytes = Base64.decode(prefs.getString(key, null) ?: return null, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            clazz.cast((clazz.getField("CREATOR").get(null) as Parcelable.Creator<*>).createFromParcel(parcel))
        } finally {
            parcel.recycle()
        }
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private fun number(key: String) = prefs.all[key].let { it as? Number ?: it?.toString()?.toDoubleOrNull() }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null
        private val instance = MMKV()

        /** May be called again (e.g. a new Application per test); the newest context wins. */
        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext ?: context
        }

        @JvmStatic
        fun defaultMMKV() = instance
    }
}
