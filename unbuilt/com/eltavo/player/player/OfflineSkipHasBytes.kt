package com.eltavo.player.player

/**
 * Delegates each item test to the held controller's hasLocalBytes method.
 */
private class OfflineSkipHasBytes(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.hasLocalBytes(item)
    }
