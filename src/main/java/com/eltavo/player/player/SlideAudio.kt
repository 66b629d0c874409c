package com.eltavo.player.player

/**
 * Resolved audio for one canvas slide: the voice-over URL and the background
 * music id/URL, each with its playback volume.
 */
data class SlideAudio(
    val voUrl: String? = null,
    val voVolume: Float = 1f,
    val musicId: String? = null,
    val musicUrl: String? = null,
    val musicVolume: Float = 0.4f,
) {
    /**
     * musicUrl is not checked: a slide with only a musicUrl and no musicId still counts as empty.
     */
    val isEmpty: Boolean get() = voUrl == null && musicId == null
}
