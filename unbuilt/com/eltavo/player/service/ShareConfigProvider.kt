/*
 * Returns the server URL, device id and token as a Triple, in that order, or null when any of the
 * three config values is empty.
 */
package com.eltavo.player.service

import kotlin.Triple

private class ShareConfigProvider(private val service: WebSocketService) : () -> Triple<String, String, String>? {
    override fun invoke(): Triple<String, String, String>? {
        val deviceId = service.config.deviceId
        val token = service.config.deviceToken
        val serverUrl = service.config.serverUrl
        return if (deviceId.isNotEmpty() && token.isNotEmpty() && serverUrl.isNotEmpty())
            Triple(serverUrl, deviceId, token) else null
    }
}
