package com.eltavo.player.remote

import org.json.JSONArray
import org.webrtc.PeerConnection

/** WebRTC helpers of the talk and share sessions. */
object AudioTalker {
    /**
     * The ICE servers of a payload: each entry's `urls` (a string or an array of strings) with
     * its `username` and `credential`. Entries without urls are skipped.
     */
    fun parseIceServers(servers: JSONArray): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        for (i in 0 until servers.length()) {
            val entry = servers.optJSONObject(i) ?: continue
            val urls = when (val u = entry.opt("urls")) {
                is String -> listOf(u)
                is JSONArray -> (0 until u.length()).mapNotNull { u.opt(it) as? String }
                else -> emptyList()
            }.filter { it.isNotEmpty() }
            if (urls.isEmpty()) continue
            out.add(
                PeerConnection.IceServer.builder(urls)
                    .setUsername(entry.optString("username", ""))
                    .setPassword(entry.optString("credential", ""))
                    .createIceServer(),
            )
        }
        return out
    }
}
