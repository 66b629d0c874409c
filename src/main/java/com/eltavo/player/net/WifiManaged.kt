package com.eltavo.player.net

/**
 * One network this app put on the panel: the desired settings it was made from, its Android
 * network id (negative for a suggestion) and whether it was let go of.
 */
data class WifiManaged(
    val id: String,
    val ssid: String,
    val security: String,
    val hidden: Boolean,
    val priority: Int?,
    val password: String?,
    val netId: Int,
    val released: Boolean = false,
) {
    /** True when [d] asks for exactly these settings. */
    fun sameAs(d: WifiDesired): Boolean =
        ssid == d.ssid && security == d.security && hidden == d.hidden &&
            priority == d.priority && password == d.password
}
