package com.eltavo.player.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.eltavo.player.util.DebugLog

/**
 * Exposes `window.STQueueChime` to the page:
 *
 *   window.STQueueChime.chime("0.6")  // synthesize + play the two-tone at that loudness
 *
 * The [allowed] predicate ("may THIS page ring right now") is re-evaluated on every call. A chime
 * must never throw into JS: failures are caught and logged.
 */
class QueueChimeBridge(
    private val where: String,
    private val allowed: () -> Boolean,
    private val gate: QueueChime.Gate = SHARED_GATE,
) {
    /**
     * Bound to the main looper so the predicate, gate, playback and delayed release share the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun chime(volume: String?) {
        // Parsed on the JavaBridge thread. Only the resulting Float is captured by the posted
        // task.
        val vol = QueueChime.volume(volume)
        // JS thread → main: the predicate, the gate and playback run on the UI thread.
        main.post {
            try {
                if (!allowed()) {
                    DebugLog.i(TAG, "chime refused ($where): muted, not a queue widget on screen, " +
                        "or the screen must stay silent (wall follower, alarm, call)")
                    return@post
                }
                // Checked before the gate, so a silent request does not consume the rate-limit
                // slot.
                if (vol <= 0f) return@post
                // The default gate is process-wide, so a chime from one page blocks another page
                // for the gap.
                if (!gate.admit()) return@post // at most once per gap
                play(vol)
            } catch (e: Throwable) {
                DebugLog.e(TAG, "chime failed ($where): ${e.message}")
            }
        }
    }

    private fun play(volume: Float) {
        val pcm = QueueChime.synth(volume)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(QueueChime.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        track.write(pcm, 0, pcm.size)
        track.play()
        DebugLog.i(TAG, "chime ($where) at ${(volume * 100).toInt()}%")
        // Release once the clip plus a 250 ms margin has played out.
        val ms = pcm.size * 1000L / QueueChime.SAMPLE_RATE + 250
        // Release errors are swallowed because the track may already be unusable, and nothing
        // waits on the result.
        main.postDelayed({ try { track.release() } catch (_: Throwable) {} }, ms)
    }

    companion object {
        private const val TAG = "QueueChime"

        /** One gate for every bridge in the process, so chimes stay spaced across pages. */
        val SHARED_GATE = QueueChime.Gate()
    }
}
