package com.eltavo.player.player

object PlaylistSelection {

    /** What to do when no entry is playable right now. */
    enum class NonePlayable {
        /** Something is already on screen — keep it. */
        KEEP_CURRENT,

        /** Nothing on screen and nothing playable — show the waiting screen. */
        SHOW_WAITING,
    }

    /** The lowest playable index ([isPlayable]), or -1 if none qualifies. */
    fun firstPlayableIndex(size: Int, isPlayable: (Int) -> Boolean): Int {
        // Scans in order, so the lowest qualifying index wins; size 0 or less returns -1.
        for (i in 0 until size) if (isPlayable(i)) return i
        return -1
    }

    /** The next playable index after [from] (1 .. size steps ahead, wrapping), stepping over any
     *  run of entries that do not qualify. -1 if none qualifies or [size] is not positive. */
    fun nextPlayableIndex(size: Int, from: Int, isPlayable: (Int) -> Boolean): Int {
        if (size <= 0) return -1
        // Step runs to size inclusive, so the entry at from itself is tested last and may be
        // chosen again. Example: size 4, from 2 tries 3, 0, 1, 2.
        for (step in 1..size) {
            // Kotlin's % keeps the sign of the dividend; a ring needs it non-negative.
            val i = ((from + step) % size + size) % size
            if (isPlayable(i)) return i
        }
        return -1
    }

    /** The first index passing [strict]; if none does, the first index passing [stale]. */
    fun firstPlayableOrStale(size: Int, strict: (Int) -> Boolean, stale: (Int) -> Boolean): Int =
        firstPlayableIndex(size, strict).takeIf { it >= 0 } ?: firstPlayableIndex(size, stale)

    /** Same fallback, stepping forward from [from] instead of from zero. */
    fun nextPlayableOrStale(
        size: Int,
        from: Int,
        strict: (Int) -> Boolean,
        stale: (Int) -> Boolean,
    ): Int = nextPlayableIndex(size, from, strict).takeIf { it >= 0 } ?: nextPlayableIndex(size, from, stale)

    /** Periodic re-check helper. With content on screen, advance via [nextPlayableIndex] starting
     *  AFTER [from]; otherwise take the playable entry at or after [from] via [playableFromIndex]. */
    fun recheckIndex(
        size: Int,
        from: Int,
        hasContentOnScreen: Boolean,
        isPlayable: (Int) -> Boolean,
    ): Int = if (hasContentOnScreen) {
        // Starting after from keeps the on-screen entry from being reselected at once when others
        // qualify.
        nextPlayableIndex(size, from, isPlayable)
    } else {
        // With nothing showing, the entry at from itself is acceptable, so it is tested first.
        playableFromIndex(size, from, isPlayable)
    }

    /** The playable entry AT or after [from], wrapping; a negative [from] starts at zero. */
    fun playableFromIndex(size: Int, from: Int, isPlayable: (Int) -> Boolean): Int {
        if (size <= 0) return -1
        // A from at or past size wraps. Example: size 3, from 7 starts at 1.
        val start = if (from < 0) 0 else from % size
        for (offset in 0 until size) {
            // Offsets stop before size, so each index is tested exactly once.
            val i = (start + offset) % size
            if (isPlayable(i)) return i
        }
        return -1
    }

    /** Decide what to do when no playable index was found. */
    fun whenNonePlayable(hasContentOnScreen: Boolean): NonePlayable =
        if (hasContentOnScreen) NonePlayable.KEEP_CURRENT else NonePlayable.SHOW_WAITING
}
