package com.eltavo.player.player

/** Pure transition policy: routing matrix, resolved image fit, low-RAM cap and
 *  the interruptibility math. */
object ZoneTransitionPolicy {
    const val MAX_VIEW_FADES = 4
    const val PREP_DEADLINE_MS = 2500L
    const val START_DEADLINE_MS = 1200L
    const val VIDEO_FIRST_FRAME_CAP_MS = 2500L
    const val PARK_MS = 64L
    /**
     * 2500 MiB, which is 2,621,440,000 bytes.
     */
    const val LOW_MEM_BYTES = 2_500L * 1024 * 1024

    /** Classifies what a zone item will display. */
    fun targetKind(mimeType: String, widgetType: String?, remoteUrl: String?, hasCachedFile: Boolean): ZoneTarget =
        when {
            // Order matters: a widget type wins over any mime, and a bundle is checked before
            // Hold.
            widgetType != null -> ZoneTarget.WEB
            mimeType == "application/vnd.screentinker.bundle+zip" -> ZoneTarget.WEB
            Hold.isHold(mimeType) -> ZoneTarget.HOLD
            mimeType == "video/youtube" -> ZoneTarget.WEB
            LiveInput.isLiveInput(mimeType) -> ZoneTarget.LIVE
            mimeType == "video/hls" || mimeType == "video/rtsp" -> ZoneTarget.VIDEO_STREAM
            // Only a cached file without a remote URL plays as a local file.
            mimeType.startsWith("video/") ->
                if (remoteUrl.isNullOrEmpty() && hasCachedFile) ZoneTarget.VIDEO_FILE else ZoneTarget.VIDEO_STREAM
            mimeType.startsWith("image/") -> ZoneTarget.IMAGE
            // Audio and unknown types both give NONE.
            MediaKind.isAudio(mimeType) -> ZoneTarget.NONE
            else -> ZoneTarget.NONE
        }

    /** Image target fit: item override, else zone, else cover. */
    fun imageFit(itemFit: String?, zoneFit: String?): String {
        // Empty strings count as unset, and unrecognised values become cover.
        val f = itemFit?.ifEmpty { null } ?: zoneFit?.ifEmpty { null } ?: ""
        return if (f == "contain" || f == "fill") f else "cover"
    }

    /** Dwell timer arm at fade end: max(dwell - elapsed, dwell/2), so the hold
     *  is shortened by at most 50%. */
    fun dwellAfterTransition(durationMs: Long, startedAt: Long, now: Long): Long =
        if (startedAt > 0 && now > startedAt) (durationMs - (now - startedAt)).coerceAtLeast(durationMs / 2)
        else durationMs

    /** Concurrent GL transition budget: 2 on low-RAM devices or when total RAM
     *  is known and below [LOW_MEM_BYTES], else 4. */
    fun maxConcurrentGl(lowRamDevice: Boolean, totalMemBytes: Long): Int =
        if (lowRamDevice || (totalMemBytes in 1 until LOW_MEM_BYTES)) 2 else 4

    /**
     * Routing matrix. Only image/video faces are morphable, and only image or
     * local file-video targets start a transition.
     */
    fun decide(
        spec: TransitionSpec?, prevIdx: Int, nextIdx: Int,
        from: ZoneFace, to: ZoneTarget,
        glUsable: Boolean, glSlotFree: Boolean, viewSlotFree: Boolean, shaderFound: Boolean,
    ): ZoneTxMode = when {
        spec == null || spec.effects.isEmpty() -> ZoneTxMode.CUT
        // No previous item (first display) or the same index again is a cut.
        prevIdx < 0 || prevIdx == nextIdx -> ZoneTxMode.CUT
        from != ZoneFace.IMAGE && from != ZoneFace.VIDEO -> ZoneTxMode.CUT
        to != ZoneTarget.IMAGE && to != ZoneTarget.VIDEO_FILE -> ZoneTxMode.CUT
        // GL is preferred. Without a GL slot it falls back to a view fade, and a missing shader
        // falls back to a GL crossfade rather than a cut.
        glUsable && glSlotFree ->
            if (shaderFound) ZoneTxMode.SHADER else ZoneTxMode.GL_CROSSFADE
        viewSlotFree -> ZoneTxMode.VIEW_CROSSFADE
        else -> ZoneTxMode.CUT
    }
}
