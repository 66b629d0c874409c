package com.eltavo.player.player

/**
 * Decides when a follower resumes after the item it is showing.
 */
object FollowerExit {

    /**
     * @return the delay before this follower resumes, or null when it should not
     *   resume on a timer.
     */
    fun resumeDelayMs(isRunning: Boolean, isImageOrWidget: Boolean,
                      slotMs: Long, elapsedMs: Long): Long? = when {
        // With no running slot there is no remaining time to wait out.
        !isRunning       -> null          // no running slot
        // Other items end on their own playback event, not on a timer.
        !isImageOrWidget -> null          // not a timed item
        else             -> (slotMs - elapsedMs).coerceAtLeast(0L) // remaining slot time
    }
}
