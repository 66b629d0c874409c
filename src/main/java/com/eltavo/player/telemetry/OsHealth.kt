/*
 * Builds the report's os block from Build properties, the pending-update answer from STPolicy and
 * the power manager. Every call reads these sources fresh, and nothing is cached between calls.
 */
package com.eltavo.player.telemetry

import android.content.Context
import android.os.Build
import android.os.PowerManager

import com.eltavo.player.admin.STPolicy

import org.json.JSONObject

/**
 * The report's `os` block. `auto_update_supported` is false;
 * `updates`/`security_updates` are null when no pending-update answer is
 * available.
 */
object OsHealth {

    fun report(context: Context): JSONObject {
        // Null means no pending-update answer; otherwise it is destructured below as a pair of
        // flags (any, security).
        val pending = STPolicy(context).pendingSystemUpdate()
        val json = JSONObject()
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put(
                "kernel",
                (System.getProperty("os.version") ?: "").take(80)
            )
        // Only a well-formed YYYY-MM-DD patch level is reported.
        val patch = Build.VERSION.SECURITY_PATCH ?: ""
        // The pattern needs digits grouped four, two and two; an empty or malformed value leaves
        // the key absent.
        if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(patch)) {
            json.put("security_patch", patch)
        }
        // security_updates is 1 only when both flags are true; org.json's put with a null value
        // removes the key, so power is omitted when the standby state is unknown.
        return json
            .put("updates", pending?.let { (any, _) -> if (any) 1 else 0 } ?: JSONObject.NULL)
            .put(
                "security_updates",
                pending?.let { (any, security) -> if (any && security) 1 else 0 } ?: JSONObject.NULL
            )
            .put(
                "power",
                lowPowerStandby(context)?.let { on -> JSONObject().put("low_power_standby", on) }
            )
            .put("reboot_required", false)
            .put("auto_update_supported", false)
            .put("checked_at", System.currentTimeMillis())
    }

    /**
     * The low-power standby state is read only on API 33 and above; below that, or when the read
     * throws, the result is null.
     */
    private fun lowPowerStandby(context: Context): Boolean? =
        if (Build.VERSION.SDK_INT >= 33) try {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isLowPowerStandbyEnabled
        } catch (e: Throwable) {
            null
        } else null
}
