package com.eltavo.player.player

/**
 * Matches any playlist item whose contentId equals the id given at construction.
 */
private class ContentIdMatcher(private val contentId: String) : (PlaylistItem) -> Boolean {
        override fun invoke(it: PlaylistItem) = it.contentId == contentId
    }
