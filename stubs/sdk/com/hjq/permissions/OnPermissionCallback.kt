// Stand-in for the XXPermissions library (not served here): the result callback of a permission request.
package com.hjq.permissions

interface OnPermissionCallback {
    /** [all] is true when every requested permission was granted. */
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    /** [never] is true when some denied permission may no longer be asked for. */
    fun onDenied(permissions: MutableList<String>, never: Boolean) {}
}
