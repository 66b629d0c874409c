/*
 * Takes the server address and device name from a provisioning intent's admin-extras bundle and
 * passes them through StConfig.parse as if they came from the config file. They are written to the
 * remote_display preferences only when StConfig.mayApply finds the stored state still
 * unconfigured.
 */
package com.eltavo.player.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log

import com.eltavo.player.data.StConfig
import com.eltavo.player.util.LogUrl

import org.json.JSONObject

/**
 * Applies the admin-extras bundle of a provisioning intent: its `server_url` and `device_name`
 * follow the rules of `st-config.json` and are stored only on an unconfigured device.
 */
object ProvisioningExtras {
    private const val TAG = "Provisioning"
    private const val PREFS = "remote_display"

    fun apply(context: Context, intent: Intent?) {
        @Suppress("DEPRECATION")
        val extras = intent?.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        ) ?: return
        // A key missing from the bundle yields null, and org.json drops a key put with null, so
        // parse sees it as absent.
        val raw = JSONObject()
            .put("server_url", extras.getString("server_url"))
            .put("device_name", extras.getString("device_name"))
        // An unusable URL, such as an ftp one, makes parse return null, and nothing is stored.
        val values = StConfig.parse(raw.toString()) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val configured = !StConfig.mayApply(
            prefs.getString("server_url", "").orEmpty(),
            prefs.getString("device_id", "").orEmpty(),
            prefs.getBoolean("is_paired", false),
        )
        if (configured) {
            Log.i(TAG, "admin extras ignored: the device is already set up")
            return
        }
        // commit writes synchronously, and device_name is written only when parse kept a non-blank
        // one.
        prefs.edit()
            .putString("server_url", values.serverUrl)
            .apply { values.deviceName?.let { putString("device_name", it) } }
            .commit()
        Log.i(TAG, "admin extras applied: server ${LogUrl.redact(values.serverUrl)}")
    }
}
