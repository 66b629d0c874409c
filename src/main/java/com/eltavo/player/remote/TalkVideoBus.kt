package com.eltavo.player.remote

import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * In-process handoff of the talk [VideoTrack] and its EGL context to whichever
 * listener renders it.
 */
object TalkVideoBus {
    @Volatile
    var listener: ((VideoTrack?, EglBase.Context?) -> Unit)? = null

    fun publish(track: VideoTrack?, egl: EglBase.Context?) {
        // A throwing listener is swallowed so the publisher is never interrupted; with no listener
        // the handoff is dropped.
        runCatching { listener?.invoke(track, egl) }
    }
}
