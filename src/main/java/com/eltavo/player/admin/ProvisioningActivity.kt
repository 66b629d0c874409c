package com.eltavo.player.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * No UI: applies the provisioning extras from the incoming intent and finishes.
 */
class ProvisioningActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "Provisioning intent received: ${intent?.action}")

        // Extras are applied before the result is set, so every provisioning action gets them,
        // including the mode query.
        ProvisioningExtras.apply(this, intent)

        // GET_PROVISIONING_MODE: answer with PROVISIONING_MODE_FULLY_MANAGED_DEVICE.
        // Other actions get a plain RESULT_OK.
        if (intent?.action == "android.app.action.GET_PROVISIONING_MODE") {
            // Fully managed mode is the only answer given to the mode query; other actions never
            // see a mode extra.
            setResult(RESULT_OK, Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ))
        } else {
            setResult(RESULT_OK)
        }
        // Finishing at once keeps provisioning from waiting on a screen that has no UI.
        finish()
    }

    companion object {
        private const val TAG = "Provisioning"
    }
}
