// Stand-in for the XXPermissions library (not served here): asks Android for runtime permissions.
package com.hjq.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class XXPermissions private constructor(private val activity: FragmentActivity) {
    private val permissions = mutableListOf<String>()

    fun permission(permission: String) = apply { permissions += permission }

    /** Reports at once when all are granted, otherwise after asking for the missing ones. */
    fun request(callback: OnPermissionCallback) {
        val missing = permissions.filter { !granted(it) }
        if (missing.isEmpty()) return callback.onGranted(permissions.toMutableList(), true)
        val fragment = PermissionFragment()
        fragment.onResult = { deliver(callback) }
        fragment.asked = missing.toTypedArray()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun deliver(callback: OnPermissionCallback) {
        val (ok, denied) = permissions.partition { granted(it) }
        if (ok.isNotEmpty()) callback.onGranted(ok.toMutableList(), denied.isEmpty())
        if (denied.isNotEmpty()) callback.onDenied(denied.toMutableList(), isPermanentDenied(activity, *denied.toTypedArray()))
    }

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity) = XXPermissions(activity)

        /** True when one of [permissions] is denied and Android no longer asks the user for it. */
        @JvmStatic
        fun isPermanentDenied(activity: Activity, vararg permissions: String) = permissions.any {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }
}

/** Headless fragment that asks for [asked] and hands the answer to [onResult]. */
internal class PermissionFragment : Fragment() {
    var asked: Array<String> = emptyArray()
    var onResult: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (onResult == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        else @Suppress("DEPRECATION") requestPermissions(asked, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        onResult?.invoke()
    }
}
