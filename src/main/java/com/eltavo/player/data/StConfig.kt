/*
 * Turns a JSON config text into a checked server URL plus an optional device name, giving null
 * when the text is blank, is not JSON, or lacks a usable http/https URL. mayApply allows these
 * values only when the device has no server URL, no device id and no pairing yet.
 */
package com.eltavo.player.data

import org.json.JSONObject

object StConfig {
    const val FILE_NAME = "st-config.json"

    data class Values(val serverUrl: String, val deviceName: String?)

    fun parse(raw: String?): Values? {
        if (raw.isNullOrBlank()) return null
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return null
        }
        val url = normalizeUrl(json.optString("server_url", "")) ?: return null
        val name = json.optString("device_name", "").trim().ifEmpty { null }
        return Values(url, name)
    }

    fun mayApply(serverUrl: String, deviceId: String, isPaired: Boolean): Boolean {
        return serverUrl.isBlank() && deviceId.isBlank() && !isPaired
    }

    fun normalizeUrl(raw: String?): String? {
        val url = raw?.trim()?.trimEnd('/') ?: return null
        if (url.isEmpty()) return null
        val schemeEnd = url.indexOf("://")
        if (schemeEnd <= 0) return null
        val scheme = url.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return null
        if (url.length <= schemeEnd + 3) return null
        return url
    }
}
