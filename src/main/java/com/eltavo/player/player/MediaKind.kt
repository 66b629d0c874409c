package com.eltavo.player.player

/**
 * Clip-kind predicates shared by the playback code. Video and audio are both treated
 * as clips, so the branching lives in one place.
 */
object MediaKind {
    /**
     * A null MIME type compares as false rather than throwing, so unknown files are never audio.
     */
    fun isAudio(mime: String?): Boolean = mime?.startsWith("audio/") == true

    fun playsAsClip(mime: String?): Boolean =
        mime?.startsWith("video/") == true || isAudio(mime)

    /** Human title for an audio clip: filename minus its last extension. */
    fun audioTitle(filename: String?): String =
        (filename ?: "").replace(Regex("\\.[a-z0-9]{2,4}$", RegexOption.IGNORE_CASE), "")
}
