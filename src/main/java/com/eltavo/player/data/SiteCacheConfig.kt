package com.eltavo.player.data

import java.util.HashMap
import org.json.JSONObject

/**
 * Contexte site-cache envoyé par le serveur.
 *
 * @param files  content_id → {sha256, size}.
 * @param expiresAtSec  échéance en secondes epoch ; 0 (ou moins) = sans expiration.
 */
data class SiteCacheConfig(
    val baseUrl: String,
    val token: String,
    val expiresAtSec: Long,
    val files: Map<String, Entry>,
) {
    /** Entrée signée pour cet asset, ou null si elle est absente ou si le manifest est expiré. */
    fun entryFor(contentId: String, nowSec: Long = System.currentTimeMillis() / 1000): Entry? {
        // A positive expiry already passed invalidates every entry; zero or negative never
        // expires. With expiresAtSec 100 and nowSec 101 this returns null, at nowSec 100 it still
        // serves.
        if (expiresAtSec in 1..<nowSec) return null
        return files[contentId]
    }

    data class Entry(val sha256: String, val size: Long)

    companion object {
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val BASE = Regex("^https?://[^/?#\\s]+$")

        fun parse(o: JSONObject?): SiteCacheConfig? {
            if (o == null) return null
            val base = o.optString("url", "")
            val token = o.optString("token", "")
            // The base must be scheme and host only, with an optional port: no path, query,
            // fragment or whitespace, so callers can append paths directly.
            if (!base.matches(BASE) || token.isEmpty() || token.length > 400) return null
            val files = HashMap<String, Entry>()
            // A missing files object rejects the whole config, while malformed individual entries
            // are skipped below.
            val f = o.optJSONObject("files") ?: return null
            val keys = f.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = f.optJSONObject(k) ?: continue
                val sha = v.optString("sha256", "")
                val size = v.optLong("size", -1)
                // Only lowercase hex digests of exactly 64 characters are kept; a missing size
                // defaults to -1 and is dropped.
                if (sha.matches(SHA) && size >= 0) files[k] = Entry(sha, size)
            }
            return SiteCacheConfig(base, token, o.optLong("expires_at", 0L), files)
        }
    }
}
