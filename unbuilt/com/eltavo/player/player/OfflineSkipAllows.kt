package com.eltavo.player.player

/**
 * Delegates each item test to the held controller's scheduleAllows method.
 */
private class OfflineSkipAllows(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.scheduleAllows(item)
    }
