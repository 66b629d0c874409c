package com.eltavo.player.player

/**
 * Wraps a controller so each item test returns its scheduleAllows answer for that item.
 */
private class FirstPlayableCandidate(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.scheduleAllows(item)
    }
