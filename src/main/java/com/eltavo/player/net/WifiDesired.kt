package com.eltavo.player.net

/** One network the server wants on the panel, as its payload names it. */
data class WifiDesired(
    val id: String,
    val ssid: String,
    val security: String,
    val hidden: Boolean,
    val priority: Int?,
    val password: String?,
)
