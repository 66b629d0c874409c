/*
 * Sets an ExoPlayer's source from src: RTSP uses RtspSources, everything else a MediaItem from the
 * URI.
 */
package com.eltavo.player.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ZoneManagerMountZoneItemSetSource1(
    private val mimeType: String,
    private val src: String,
    private val assignment: JSONObject
) : Lambda<Unit>(1), Function1<ExoPlayer, Unit> {
    override fun invoke(p: ExoPlayer) {
        // Exact, case-sensitive match; any other MIME string takes the MediaItem branch.
        if (mimeType == "video/rtsp") {
            // tls_self_signed must equal 1 to pass true; absent counts as 0.
            p.setMediaSource(
                RtspSources.create(
                    src,
                    assignment.optInt("tls_self_signed", 0) == 1
                )
            )
        } else {
            p.setMediaItem(MediaItem.fromUri(src))
        }
    }
}
