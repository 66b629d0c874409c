package com.eltavo.player.player

import org.json.JSONObject

// Decides whether a zone must (re)render given the new item list vs what's on
// screen, by comparing per-item signatures.
object ZoneRenderPlan {
    /**
     * Every listed field feeds the signature, so changing any of them forces a re-render.
     */
    fun itemSig(it: JSONObject): String {
        val cid = it.optString("content_id")
        val z = it.optString("zone_id"); val wid = it.optString("widget_id")
        val rev = it.optLong("widget_rev", 0L)
        // Stream items include the URL and TLS trust flag in the signature;
        // non-stream items get an empty suffix.
        val mime = it.optString("mime_type")
        // Only rtsp/hls carry the URL here; other video types with a remote_url don't, so changing
        // that URL alone triggers no re-render.
        val stream = if (mime == "video/rtsp" || mime == "video/hls")
            ":" + it.optString("remote_url") + (if (it.optInt("tls_self_signed", 0) == 1) ":tls-self-signed" else "")
        else ""
        val transparent = if (it.optInt("transparent_bg", 0) == 1) ":t" else ""
        val dur = it.optInt("duration_sec", 0); val en = it.optInt("enabled", 1)
        val fit = it.optString("fit_mode"); val mute = it.optInt("muted", 0)
        val from = it.optString("play_from"); val until = it.optString("play_until")
        // Absent schedules or play_when become empty text; present values add their JSON text.
        val schedules = it.opt("schedules") ?: ""
        val playWhen = it.opt("play_when") ?: ""
        return "$cid:$z:$wid:$rev$stream$transparent:$dur:$en:$fit:$mute:$from:$until:$schedules:$playWhen"
    }

    /**
     * Order-sensitive: reordering items changes the signature. An empty list gives an empty
     * signature.
     */
    fun zoneSig(items: List<JSONObject>): String = items.joinToString("|") { itemSig(it) }

    /** True if the zone's surface must be rebuilt (or first rendered). */
    fun needsRender(rendered: Map<String, String>, zoneId: String, sig: String): Boolean =
        rendered[zoneId] != sig

    /** Zones previously rendered that are no longer wanted (stale). */
    fun zonesToClear(rendered: Map<String, String>, wanted: Map<String, String>): Set<String> =
        rendered.keys - wanted.keys
}
