package com.eltavo.player.util

/**
 * Shared log redaction for URLs.
 *
 * URLs can carry credentials in the query, fragment or userinfo, so a URL is
 * reduced to scheme://host/path for anything a human reads; the full form still
 * goes to whatever fetches — never to the log.
 */
object LogUrl {
    private const val MAX = 200

    /** Reduce [url] to scheme://host/path with no query/userinfo, truncated to 200 chars.
     *  Display-only (logs). The returned string must never be used as a fetch/cache key —
     *  real URLs of the same path with different query params must not collide. */
    fun redact(url: String?): String {
        if (url == null) return "null"
        var s = url.trim()
        // Inline/opaque schemes carry the whole payload (blob:<uuid>, data:<base64>) as
        // the scheme-specific part — there is no host/path. Keep only the short label.
        val colon = s.indexOf(':')
        // Checking colon > 0 skips strings that start with a colon, which have no scheme to label.
        if (colon > 0) {
            val scheme = s.substring(0, colon).lowercase()
            if (scheme == "blob" || scheme == "data" || scheme == "javascript") {
                return "$scheme:…"
            }
        }
        // drop query and fragment — they commonly carry signed-URL tokens
        val q = s.indexOfAny(charArrayOf('?', '#'))
        val hasQuery = q >= 0
        // The query is cut before userinfo is searched, so an '@' inside a query can't be mistaken
        // for a credentials separator.
        if (hasQuery) s = s.substring(0, q)
        // strip a userinfo segment (user:pass@host) — credentials in the authority
        val schemeEnd = s.indexOf("://")
        if (schemeEnd >= 0) {
            val authStart = schemeEnd + 3
            // userinfo, if present, sits before the first '/' after the authority start
            val pathStart = s.indexOf('/', authStart)
            val authEnd = if (pathStart < 0) s.length else pathStart
            // lastIndexOf finds the final '@' in the authority, so a password that itself contains
            // '@' is still fully removed.
            val at = s.lastIndexOf('@', authEnd - 1)
            if (at >= authStart) {
                s = s.substring(0, authStart) + s.substring(at + 1)
            }
        }
        // Truncation happens before the query marker is added, so the "?…" suffix always survives.
        if (s.length > MAX) s = s.substring(0, MAX) + "…"
        return if (hasQuery) "$s?…" else s
    }
}
