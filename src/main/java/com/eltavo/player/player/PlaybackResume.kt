/*
 * Resumes the saved index only if it lies within the playlist and was saved within the last 90 s;
 * otherwise playback starts at 0, which also covers timestamps in the future.
 */
package com.eltavo.player.player

object PlaybackResume {
    const val RESUME_WINDOW_MS = 90_000L

    fun resumeIndex(savedIndex: Int, savedAtMs: Long, nowMs: Long, itemCount: Int): Int {
        if (itemCount <= 0) return 0
        val inPlaylist = savedIndex in 0 until itemCount
        val ageMs = nowMs - savedAtMs
        val fresh = savedAtMs > 0L && ageMs in 0..RESUME_WINDOW_MS
        return if (inPlaylist && fresh) savedIndex else 0
    }
}
