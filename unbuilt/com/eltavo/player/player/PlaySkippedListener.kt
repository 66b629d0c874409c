package com.eltavo.player.player

/**
 * A listener taking an item and a Long that ignores both.
 */
private object PlaySkippedListener : (PlaylistItem, Long) -> Unit { override fun invoke(item: PlaylistItem, time: Long) {} }
