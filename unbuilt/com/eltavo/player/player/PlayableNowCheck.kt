package com.eltavo.player.player

/**
 * Adapts the controller's playableNow into an (Int) -> Boolean index test, like isPlayable.
 */
private class PlayableNowCheck(private val controller: PlaylistController) : (Int) -> Boolean {
        override fun invoke(index: Int) = controller.playableNow(index)
    }
