/*
 * Decides when a YouTube item plays to its natural end instead of its slot, and builds the embed
 * pieces: a loop suffix and a script that reports duration and end through a JavaScript bridge.
 */
package com.eltavo.player.player

object PlayToEnd {

    const val BRIDGE = "STYoutube"
    const val YOUTUBE_MIME = "video/youtube"

    const val MIN_PLAY_MS = 3_000L
    const val SLACK_MS = 3_000L
    const val LENGTH_WAIT_MS = 30_000L

    /**
     * All four conditions must hold, so a synced session or a single playable item keeps slot
     * timing.
     */
    fun applies(mime: String, flag: Boolean, synced: Boolean, playableCount: Int): Boolean =
        flag && YOUTUBE_MIME == mime && !synced && playableCount > 1

    /**
     * The wait is never below 30 s, so a 10 s slot waits 30 000 ms.
     */
    fun waitMs(slotMs: Long): Long = maxOf(slotMs, LENGTH_WAIT_MS)

    // Remaining play time plus slack, or null when the reported length is unusable.
    fun safetyMs(lengthSec: Double, elapsedMs: Long): Long? {
        if (lengthSec.isNaN() || lengthSec.isInfinite() || lengthSec <= 0.0) return null
        val total = (lengthSec * 1000.0).toLong()
        // With a 120 s length and 50 000 ms elapsed, the result is 70 000 + 3 000 = 73 000 ms; a
        // negative elapsed time counts as zero.
        return maxOf(total - maxOf(elapsedMs, 0L), 0L) + SLACK_MS
    }

    fun loopParams(videoId: String, playToEnd: Boolean): String =
        if (playToEnd) "" else "&loop=1&playlist=$videoId"

    // Injects the iframe API hook that reports duration and end-of-video back through the JS bridge.
    fun bridgeScript(token: Long?): String {
        // Without a token, no bridge hooks are injected.
        if (token == null) return ""
        return "<script src=\"https://www.youtube.com/iframe_api\"></script>" +
            "<script>function onYouTubeIframeAPIReady(){try{new YT.Player('st-yt',{events:{" +
            "onReady:function(e){try{var d=e.target.getDuration();if(window.$BRIDGE)$BRIDGE.duration($token,d||0);}catch(x){}}," +
            "onStateChange:function(e){try{if(e.data===1){var d=e.target.getDuration();if(d>0&&window.$BRIDGE)$BRIDGE.duration($token,d);}if(e.data===0&&window.$BRIDGE)$BRIDGE.onEnded('$token');}catch(x){}}" +
            "}});}catch(x){}}</script>"
    }

    fun endedCounts(elapsedMs: Long): Boolean = elapsedMs >= MIN_PLAY_MS
}
