package com.eltavo.player.player

/** Pure helpers for the player's item timing. */
object ItemTiming {
    /**
     * Matched exactly, so the timer applies only to this mime type as written.
     */
    const val BUNDLE_MIME = "application/vnd.screentinker.bundle+zip"

    // Items whose display time is ended by the timer rather than a playback event:
    // images, widgets, YouTube embeds, bundles and holds.
    fun endsOnTimer(mimeType: String, isWidget: Boolean): Boolean =
        mimeType.startsWith("image/") || isWidget ||
            mimeType == "video/youtube" ||
            mimeType == BUNDLE_MIME ||
            Hold.isHold(mimeType)
}
