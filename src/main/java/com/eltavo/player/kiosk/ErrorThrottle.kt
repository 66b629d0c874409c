package com.eltavo.player.kiosk

/**
 * Tiszta segéd a hibajelentések ritkításához: ugyanarra a (reason, host) kulcsra
 * `windowMs`-en belül nem jelent újra. 64 kulcs fölött a lejártakat törli.
 */
class ErrorThrottle(private val windowMs: Long = 15 * 60 * 1000L) {
    private val last = HashMap<String, Long>()

    fun shouldReport(reason: String, url: String?, now: Long): Boolean {
        // A null url, or one with no host, shares a single key per reason.
        val key = reason + "|" + (KioskNav.hostOf(url) ?: "")
        val prev = last[key]
        if (prev != null && now - prev < windowMs) return false
        last[key] = now
        // Pruning removes only expired keys, so the map can stay above 64 while they are all still
        // within the window.
        if (last.size > 64) {
            last.entries.removeAll { (_, t) -> now - t >= windowMs }
        }
        return true
    }
}
