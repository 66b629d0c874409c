package com.eltavo.player.net

/** How this device can manage Wi-Fi networks. */
object WifiModeLogic {
    /**
     * "unsupported" without Wi-Fi, "owner" for the device owner, "suggestions" from Android 10,
     * else "legacy": saved networks through the old API, as apps could before 10.
     */
    fun mode(sdkInt: Int, owner: Boolean, hasWifi: Boolean): String = when {
        !hasWifi -> "unsupported"
        owner -> "owner"
        sdkInt >= 29 -> "suggestions"
        else -> "legacy"
    }
}
