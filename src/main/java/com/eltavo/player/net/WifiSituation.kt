package com.eltavo.player.net

/**
 * One snapshot of the facts a WiFi decision is made on: the requested mode, the API level, and what the radio
 * was last seen doing. The current network id and SSID are null when they are not known.
 */
data class WifiSituation(
    val mode: String,
    val sdkInt: Int,
    val wifiActive: Boolean,
    val currentNetId: Int?,
    val currentSsid: String?,
)
