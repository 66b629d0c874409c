package com.eltavo.player.admin

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device-admin component. Provisioning makes it the device owner, and [STPolicy] acts
 * in its name.
 */
class AdminReceiver : DeviceAdminReceiver()
