package com.eltavo.player.net

/** One saved network: its network id, SSID and security kind, if known. */
data class WifiSaved(val netId: Int, val ssid: String, val security: String?)
