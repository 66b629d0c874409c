package com.eltavo.player.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

/**
 * Handles screen-share start/stop/code/layout events on the main thread and
 * owns the active receivers.
 */
class ScreenShareController(
    private val appContext: Context,
    private val credentials: () -> Triple<String, String, String>?,
    private val onDuck: (Boolean) -> Unit,
) {
    private val tag = "ScreenShare"
    private val main = Handler(Looper.getMainLooper())

    // Every active receiver, keyed by session id.
    private val sessions = ScreenShareSessions<ScreenShareReceiver>()

    init {
        ScreenShareBus.onSuppressChanged = { applyAudio() }
    }

    val isActive: Boolean get() = !sessions.isEmpty()

    fun onStart(data: JSONObject?) = main.post {
        val start = ScreenShareProtocol.parseStart(data) ?: run {
            Log.w(tag, "start: bad payload"); return@post
        }
        val (apiUrl, playerId, auth) = credentials() ?: run {
            Log.w(tag, "start: device not provisioned"); return@post
        }
        // A repeated start for a running session is ignored.
        if (sessions.contains(start.sessionId)) return@post
        // lateinit lets the end callback refer to its own receiver before construction finishes.
        lateinit var receiver: ScreenShareReceiver
        receiver = ScreenShareReceiver(appContext, apiUrl, playerId, auth, start) { reason ->
            Log.i(tag, "ended ${receiver.sessionId}: $reason")
            // ended compares the receiver too, so a late end from a replaced receiver doesn't
            // remove its successor.
            if (sessions.ended(receiver.sessionId, receiver)) {
                if (sessions.isEmpty()) {
                    try { onDuck(false) } catch (_: Throwable) {}
                    // Re-posting the current code makes the listener show it again once no share
                    // remains.
                    ScreenShareBus.code(ScreenShareBus.code)
                } else applyAudio()
            }
        }
        // Receivers displaced by the new session are stopped.
        for (stale in sessions.add(start.sessionId, receiver)) {
            stale.stop(reason = "replaced")
        }
        // Ducking happens before begin so other audio is lowered before the share can play.
        try { onDuck(true) } catch (_: Throwable) {}
        receiver.begin()
        applyAudio()
    }

    /** session_id narrows to one share; absent stops all. */
    fun onStop(data: JSONObject?) = main.post {
        val id = data?.opt("session_id") as? String
        val reason = data?.opt("reason") as? String
        // A missing or empty reason becomes "stopped".
        for (r in sessions.stopTargets(id)) r.stop(reason.orEmpty().ifEmpty { "stopped" })
    }

    fun onCode(data: JSONObject?) = main.post {
        ScreenShareBus.code(ScreenShareProtocol.parseCode(data))
    }

    fun onLayout(data: JSONObject?) = main.post {
        val layout = ScreenShareProtocol.parseLayout(data)
        sessions.layout = layout
        ScreenShareBus.layout(layout)
        applyAudio()
    }

    // Only the session picked by audioId plays sound.
    private fun applyAudio() {
        // Recomputed after every start, end, layout or suppress change; each receiver is told
        // explicitly, so stale ones are turned off.
        val owner = sessions.audioId(ScreenShareBus.suppressed)
        for ((id, r) in sessions.entries()) r.setAudioEnabled(id == owner)
    }

    /** Stops every session with the given reason. */
    fun shutdown(reason: String) = main.post {
        for (r in sessions.stopTargets(null)) r.stop(reason)
    }
}
