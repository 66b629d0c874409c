package com.eltavo.player.admin

import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdateInfo
import android.content.ComponentName
import android.content.Context
import android.os.Build

/** What this app may do as the device's admin, asked of [DevicePolicyManager]. */
class STPolicy(private val context: Context) {
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    private val admin = ComponentName(context, AdminReceiver::class.java)

    /** True when this package is the device owner. */
    fun isDeviceOwner(): Boolean = dpm?.isDeviceOwnerApp(context.packageName) == true

    /** Grants [permission] to this package as its admin; true when the grant was taken. */
    fun grantSelfPermission(permission: String): Boolean =
        dpm?.setPermissionGrantState(
            admin, context.packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
        ) == true

    /**
     * The pending system update as (any update pending, it is a security patch); null below
     * API 26 or when this app is not the device owner, the one the device lets ask.
     */
    fun pendingSystemUpdate(): Pair<Boolean, Boolean>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isDeviceOwner()) return null
        val info = dpm?.getPendingSystemUpdate(admin) ?: return false to false
        return true to (info.securityPatchState == SystemUpdateInfo.SECURITY_PATCH_STATE_TRUE)
    }
}
