package com.eltavo.player.player

/**
 * Item predicate that forwards each item to the controller's scheduleAllows check.
 */
private class NetworkFailedAllows(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.scheduleAllows(item)
    }
