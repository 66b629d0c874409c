package com.eltavo.player.net

/** What became of one desired network, reported back to the server. */
data class WifiOutcome(val id: String, val state: String, val reason: String? = null)
