package com.eltavo.player.player

import org.json.JSONObject

/**
 * The pure rules behind a bundle item asking the player to advance early.
 *
 * A synced screen never skips, a lone item cannot skip, and an item skips at most once per pass.
 */
object BundleSkip {

    /** Name of the JS interface the bridge script calls. */
    const val BRIDGE = "STBundleSkip"
    const val MESSAGE_TYPE = "screentinker:skip"

    /** How many code points of the reason survive. */
    const val REASON_MAX = 64

    /** Default shortest run after which an ending item starts a new pass and clears the skipped keys. */
    const val MIN_RUN_MS = 1000L

    /**
     * The two line separators are included because JavaScript treats them as line breaks.
     */
    private val CONTROL = Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u2028\\u2029]")
    /**
     * This covers the whitespace JavaScript recognizes, which goes beyond the characters \s
     * matches here.
     */
    private val JS_SPACE = Regex("[\\s\\u00a0\\u1680\\u2000-\\u200a\\u202f\\u205f\\u3000\\ufeff]+")
    private val HEAD = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val HTML = Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val DOCTYPE = Regex("^\\s*<!doctype[^>]*>", RegexOption.IGNORE_CASE)

    fun isSkipMessage(data: Any?): Boolean =
        data is JSONObject && data.opt("type") == MESSAGE_TYPE

    /**
     * Cap the reason to 64 CODE POINTS, after turning control characters into spaces and collapsing each run of
     * whitespace to one. Codepoint-based so an emoji is never split.
     *
     * Control characters become spaces rather than being stripped, because stripping manufactures words out of
     * scraps: `navi<U+009B>gate` stripped reads `navigate`, while replacing leaves `navi gate`.
     */
    fun sanitizeReason(raw: Any?): String? {
        val s = raw as? String ?: return null
        val swept = JS_SPACE.replace(CONTROL.replace(s, " "), " ")
        // The trim uses the same JavaScript whitespace set, so a leading NBSP or BOM is removed
        // too.
        val trimmed = swept.trim { JS_SPACE.matches(it.toString()) }
        if (trimmed.isEmpty()) return null
        return if (trimmed.codePointCount(0, trimmed.length) <= REASON_MAX) {
            trimmed
        } else {
            // The cut uses offsetByCodePoints, so a surrogate pair is never split at the boundary.
            trimmed.substring(0, trimmed.offsetByCodePoints(0, REASON_MAX))
        }
    }

    /**
     * Turns a reason from Guard.decide into a readable phrase. An unknown reason is passed through
     * unchanged.
     */
    fun ignoredText(why: String): String = when (why) {
        "alone" -> "there is nothing else to play"
        "sync" -> "this screen is on a shared clock (wall or synced group)"
        "repeat" -> "it already skipped this pass, so it plays its duration"
        else -> why
    }

    /**
     * The bridge script for one mount.
     *
     * The token is held to plain ASCII alphanumerics, so it can be spliced into the script without escaping.
     */
    fun bridgeScript(token: String): String {
        // A token outside this pattern could break out of the quoted string in the script.
        require(token.matches(Regex("[A-Za-z0-9]{1,64}"))) { "token" }
        return "<script>(function(){" +
            "var s=document.currentScript;try{if(s&&s.parentNode)s.parentNode.removeChild(s)}catch(x){}" +
            "var t='" + token + "';" +
            // Only objects the page posts to itself with the skip type are passed on; anything else,
            // including a raw string, is ignored.
            "window.addEventListener('message',function(e){try{var d=e.data;" +
            "if(e.source!==window||!d||typeof d!=='object'||d.type!=='" + MESSAGE_TYPE + "')return;" +
            "var b=window." + BRIDGE + ";if(b)b.skip(t,typeof d.reason==='string'?d.reason.slice(0,256):'')" +
            "}catch(x){}});})();</script>"
    }

    /**
     * Insert the bridge right after the first `<head>`, `<html>` or leading doctype found, or in front of the
     * page if there is none.
     */
    fun inject(html: String, token: String): String {
        val script = bridgeScript(token)
        // The order sets priority, so a head tag wins over an html tag even when the html tag
        // comes first.
        for (re in listOf(HEAD, HTML, DOCTYPE)) {
            val m = re.find(html) ?: continue
            // The script goes right after the matched tag's closing bracket.
            return html.substring(0, m.range.last + 1) + script + html.substring(m.range.last + 1)
        }
        return script + html
    }

    /** What to do with one skip; remembers which keys already skipped in the current pass. */
    class Guard(private val minRunMs: Long = MIN_RUN_MS) {
        private val skipped = HashSet<String>()

        /** Returns "skip", "sync", "alone" or "repeat". */
        fun decide(key: String, canAdvance: Boolean, syncDriven: Boolean): String = when {
            syncDriven -> "sync"
            !canAdvance -> "alone"
            // The add happens only here, so the first call for a key records it and every later
            // call in the pass is a repeat.
            !skipped.add(key) -> "repeat"
            else -> "skip"
        }

        /** A run shorter than [minRunMs] does not end the pass, so the skipped keys are kept. */
        fun ended(ranMs: Long) { if (ranMs >= minRunMs) skipped.clear() }

        fun reset() = skipped.clear()
        val size get() = skipped.size
    }

    /**
     * Which page may call: each mount gets a fresh token, and a call is accepted only with the current token
     * and generation.
     */
    class MountToken(private val newToken: () -> String) {
        private var token: String? = null
        /**
         * It starts at MIN_VALUE so a call that arrives before the first mount cannot match a real
         * generation.
         */
        private var generation = Long.MIN_VALUE

        fun mount(gen: Long): String = newToken().also { token = it; generation = gen }

        /**
         * A null token is always refused, even before any mount has set one.
         */
        fun accepts(t: String?, gen: Long): Boolean = t != null && t == token && gen == generation
    }
}
