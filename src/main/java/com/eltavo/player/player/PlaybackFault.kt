/*
 * Chooses how to recover from a playback error: non-followers advance, and followers replay the
 * current index, but a repeat error on the same index within the cooldown holds instead.
 */
package com.eltavo.player.player

class PlaybackFault(private val replayCooldownMs: Long = 5000L) {

    enum class Recovery { ADVANCE, REPLAY_CURRENT, HOLD }

    private var lastReplayIndex = -1
    private var lastReplayAtMs: Long? = null

    fun recovery(follower: Boolean, index: Int, nowMs: Long): Recovery {
        if (!follower) return Recovery.ADVANCE
        val last = lastReplayAtMs
        if (last != null && lastReplayIndex == index && nowMs - last < replayCooldownMs) {
            return Recovery.HOLD
        }
        lastReplayIndex = index
        lastReplayAtMs = nowMs
        return Recovery.REPLAY_CURRENT
    }
}
