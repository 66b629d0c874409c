package com.eltavo.player.player

/**
 * Answers, per item, whatever the controller's scheduleAllows returns for it.
 */
private class NextPlayableCandidate(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.scheduleAllows(item)
    }
