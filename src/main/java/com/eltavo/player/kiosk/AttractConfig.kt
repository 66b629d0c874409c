package com.eltavo.player.kiosk

import org.json.JSONObject

/**
 * Egy interaktív "webpage" widget attract-mode konfigja. Érvényes, ha a config
 * `interactive` értéke true, és benne:
 * - attract_idle_min (perc, 1–1440 közé szorítva)
 * - attract_playlist_id (nem üres)
 * - attract_quiet_start/end (HH:MM); ha bármelyik hibás vagy a kettő egyezik,
 *   nincs csendes idő.
 */
data class AttractConfig(
    val idleMin: Int,
    val idleMs: Long,
    val playlistId: String,
    val quietStart: Int?,
    val quietEnd: Int?,
) {
    companion object {
        const val MAX_MIN = 1440
        const val WAKE_SHIELD_MS = 800L

        fun minuteOf(v: Any?): Int? {
            if (v !is String) return null
            // The hour may be one digit. "7:05" gives 425 and "23:59" gives 1439. "24:00" is
            // rejected.
            val m = Regex("""^([01]?\d|2[0-3]):([0-5]\d)$""").find(v.trim()) ?: return null
            return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        }

        fun parse(widgetType: String?, widgetConfig: String?): AttractConfig? {
            if (widgetType != "webpage") return null
            if (widgetConfig.isNullOrBlank()) return null
            val c = try { JSONObject(widgetConfig) } catch (e: Exception) { return null }
            // Only a JSON boolean true passes this check. The string "true" is rejected.
            if (c.opt("interactive") != true) return null
            val raw = when (val v = c.opt("attract_idle_min")) {
                is Number -> v.toDouble()
                is String -> v.trim().toDoubleOrNull()
                else -> null
            } ?: return null
            // The check runs on the truncated value, so 0.5 becomes 0 and is rejected, while 2.9
            // becomes 2 minutes.
            if (raw.isNaN() || raw.isInfinite() || raw.toLong() <= 0L) return null
            // Large values are capped, so 5000 becomes 1440 minutes.
            val idleMin = raw.toLong().coerceIn(1, MAX_MIN.toLong())
            val playlistId = (c.opt("attract_playlist_id") as? String)?.trim().orEmpty()
            if (playlistId.isEmpty()) return null
            var qs = minuteOf(c.opt("attract_quiet_start"))
            var qe = minuteOf(c.opt("attract_quiet_end"))
            if (qs == null || qe == null || qs == qe) { qs = null; qe = null }
            // For example, 5 minutes gives idleMs 300000. The most it can be is 86400000.
            return AttractConfig(idleMin.toInt(), idleMin * 60_000, playlistId, qs, qe)
        }

        /** Csendes időben van-e a megadott perc (éjfélen átnyúló tartományt is kezel). */
        fun inQuietHours(cfg: AttractConfig?, minute: Int): Boolean {
            if (cfg == null) return false
            val s = cfg.quietStart ?: return false
            val e = cfg.quietEnd ?: return false
            // For a range that wraps past midnight, such as 1320 (22:00) to 360 (06:00), 23:00 and
            // 05:00 are quiet but 12:00 is not. The end minute is never inside the range.
            return if (s < e) minute in s until e else minute >= s || minute < e
        }
    }
}
