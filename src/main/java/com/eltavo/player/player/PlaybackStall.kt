/*
 * Detects a stuck player from periodic ticks. While playback is wanted and the state is ready or
 * buffering, a position unchanged for 10 s (ready) or 30 s (buffering) reports one stall and then
 * resets. Any other state clears the tracking.
 */
package com.eltavo.player.player

class PlaybackStall(
    private val readyStallMs: Long = 10_000L,
    private val bufferingStallMs: Long = 30_000L
) {
    companion object {
        const val STATE_READY = 3
        const val STATE_BUFFERING = 2
        const val STATE_IDLE = 1
        const val STATE_ENDED = 4
    }

    private var lastPositionMs = -1L
    private var stuckSinceMs: Long? = null

    fun tick(nowMs: Long, state: Int, playWhenReady: Boolean, positionMs: Long): Boolean {
        if (!playWhenReady || (state != STATE_READY && state != STATE_BUFFERING)) {
            reset()
            return false
        }
        if (positionMs != lastPositionMs) {
            lastPositionMs = positionMs
            stuckSinceMs = nowMs
            return false
        }
        val since = stuckSinceMs
        if (since == null) {
            stuckSinceMs = nowMs
            return false
        }
        val limit = if (state == STATE_BUFFERING) bufferingStallMs else readyStallMs
        // If the position has been frozen since 1 000 while buffering, a tick at 31 000 reports
        // the stall.
        if (nowMs - since < limit) return false
        reset()
        return true
    }

    fun reset() {
        lastPositionMs = -1L
        stuckSinceMs = null
    }
}
