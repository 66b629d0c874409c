package com.eltavo.player.kiosk

import java.net.URI
import java.util.Locale

/** URL helpers for the kiosk's navigation. */
object KioskNav {
    /** The lower-cased host of [url]; null when there is none or the URL does not parse. */
    fun hostOf(url: String?): String? {
        if (url == null) return null
        val host = runCatching { URI(url.trim()).host }.getOrNull()
        return host?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
    }
}
