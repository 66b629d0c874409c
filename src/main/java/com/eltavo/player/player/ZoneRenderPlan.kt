package com.eltavo.player.player

import org.json.JSONObject

// Decides whether a zone must (re)render given the new item list vs what's on
// screen, by comparing per-item signatures.
object ZoneRenderPlan {
    /**
     * Every listed field feeds the signature, so changing any of them forces a re-render.
     */
    fun itemSig(item: JSONObject): String {
        val cid = item.optString("content_id")
        val z = item.optString("zone_id"); val wid = item.optString("widget_id")
        val rev = item.optLong("widget_rev", 0L)
        // Stream items include the URL and TLS trust flag in the signature;
        // non-stream items get an empty suffix.
        val mime = item.optString("mime_type")
        // Only rtsp/hls carry the URL here; other video types with a remote_url don't, so changing
        // that URL alone triggers no re-render.
        val stream = if (mime == "video/rtsp" || mime == "video/hls")
            ":" + item.optString("remote_url") + (if (item.optInt("tls_self_signed", 0) == 1) ":tls-self-signed" else "")
        else ""
        val transparent = if (item.optInt("transparent_bg", 0) == 1) ":t" else ""
        val dur = item.optInt("duration_sec", 0); val en = item.optInt("enabled", 1)
        val fit = item.optString("fit_mode"); val mute = item.optInt("muted", 0)
        val from = item.optString("play_from"); val until = item.optString("play_until")
        // Absent schedules or play_when become empty text; present values add their JSON text.
        val schedules = item.opt("schedules") ?: ""
        val playWhen = item.opt("play_when") ?: ""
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
