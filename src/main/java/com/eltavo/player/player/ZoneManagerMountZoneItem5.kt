package com.eltavo.player.player

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Drive the fisheye mount's source aspect from the video size.
 */
class ZoneManagerMountZoneItem5(
    private val gl: FisheyeGlView
) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
        // Zero sizes are skipped so the aspect is never set from an unknown or zero dimension.
        if (size.width > 0 && size.height > 0) {
            gl.setImageSize(size.width, size.height)
        }
    }
}
