package com.eltavo.player.remote

import android.os.Handler
import android.os.Looper
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Process-wide screen-share state shared between the controller and the UI.
 */
object ScreenShareBus {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Receives share events on the main thread. Attaching replays the current state.
     */
    interface Listener {
        fun onShareStart(start: ScreenShareProtocol.Start)
        fun onShareTrack(sessionId: String, track: VideoTrack, egl: EglBase.Context)
        fun onShareEnd(sessionId: String)
        fun onCode(code: ScreenShareProtocol.Code?)
        fun onLayout(layout: ScreenShareProtocol.Layout)
        fun onSuppress(on: Boolean) {}
    }

    // Every active session, in arrival order. Guarded by lock; posts always happen outside it.
    private class Session(val start: ScreenShareProtocol.Start) {
        var track: VideoTrack? = null
        var egl: EglBase.Context? = null
    }

    private val lock = Any()
    private val sessions = LinkedHashMap<String, Session>()

    val active: Boolean
        get() = synchronized(lock) { sessions.isNotEmpty() }

    @Volatile
    var layout: ScreenShareProtocol.Layout = ScreenShareProtocol.Layout.NONE
        private set

    @Volatile
    var code: ScreenShareProtocol.Code? = null
        private set

    /** While set, listeners are told to hide the share and audio is re-evaluated. */
    @Volatile
    var suppressed = false
        private set

    /** Notified whenever [suppressed] changes. */
    @Volatile
    var onSuppressChanged: ((Boolean) -> Unit)? = null

    /** Notifies the listener on the main thread; runs inline when already on it. */
    fun suppress(on: Boolean) {
        // The check and the write are separate, so two threads toggling at once can both pass it
        // and post.
        if (suppressed == on) return
        suppressed = on
        val r = Runnable {
            try { listener?.onSuppress(on) } catch (_: Throwable) {}
            try { onSuppressChanged?.invoke(on) } catch (_: Throwable) {}
        }
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else main.post(r)
    }

    @Volatile
    var listener: Listener? = null
        set(value) {
            field = value
            // Replay is posted, so events posted before this attach may reach the new listener
            // ahead of the replayed state.
            if (value != null) main.post {
                try {
                    value.onSuppress(suppressed)
                    // Replay one start (+track) per active session so a late attach
                    // adopts the full set.
                    val snap = synchronized(lock) {
                        sessions.values.map { Triple(it.start, it.track, it.egl) }
                    }
                    for ((s, t, e) in snap) {
                        value.onShareStart(s)
                        if (t != null && e != null) value.onShareTrack(s.sessionId, t, e)
                    }
                    value.onLayout(layout)
                    value.onCode(code)
                } catch (_: Throwable) {}
            }
        }

    /** Registers the session; its track arrives later via [track]. */
    fun start(s: ScreenShareProtocol.Start) {
        synchronized(lock) { sessions[s.sessionId] = Session(s) }
        main.post {
            try { listener?.onShareStart(s) } catch (_: Throwable) {}
        }
    }

    fun track(sessionId: String, t: VideoTrack, e: EglBase.Context) {
        synchronized(lock) {
            // A track for a session that was never started or already ended is dropped without
            // notifying.
            val s = sessions[sessionId] ?: return
            s.track = t
            s.egl = e
        }
        main.post {
            try { listener?.onShareTrack(sessionId, t, e) } catch (_: Throwable) {}
        }
    }

    /** Runs [done] only after the listener has handled the end. */
    fun end(sessionId: String, done: (() -> Unit)? = null) {
        synchronized(lock) {
            sessions.remove(sessionId)
            // Layout resets only when the last session leaves; it is written inside the lock but
            // read without it.
            if (sessions.isEmpty()) layout = ScreenShareProtocol.Layout.NONE
        }
        main.post {
            // Each callback is isolated so a throwing listener still lets done run.
            try { listener?.onShareEnd(sessionId) } catch (_: Throwable) {}
            try { done?.invoke() } catch (_: Throwable) {}
        }
    }

    fun layout(l: ScreenShareProtocol.Layout) {
        layout = l
        main.post { try { listener?.onLayout(l) } catch (_: Throwable) {} }
    }

    /** Remembered so a late listener gets it on attach. */
    fun code(c: ScreenShareProtocol.Code?) {
        code = c
        main.post { try { listener?.onCode(c) } catch (_: Throwable) {} }
    }
}
