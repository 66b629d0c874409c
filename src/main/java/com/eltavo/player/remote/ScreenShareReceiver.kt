/*
 * Runs one receive-only WebRTC screen-share session. begin() builds the peer connection on a
 * single control thread and opens an authenticated signalling WebSocket; a Ready message triggers
 * the offer, and the answer and remote candidates are then applied on that same thread. Local ICE
 * candidates wait in pendingLocal until the offer has gone out, then follow it in order. Received
 * video reaches ScreenShareBus through a first-frame sink that reports "playing", while received
 * audio stays muted until setAudioEnabled. The timers and every failure path end in stop(), which
 * tears everything down on the control thread and then calls onEnded on the main thread.
 */
package com.eltavo.player.remote

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Receives one screen-share session over WebRTC.
 *
 * Creates a `recvonly` video + audio transceiver, generates the offer, sends it
 * over the signalling socket (device token + sessionId auth), applies the
 * remote answer + ICE candidates as they arrive, then hands the received video
 * track to [ScreenShareBus] while keeping the audio track disabled until
 * [setAudioEnabled].
 *
 * Threading: all libwebrtc mutations run on the single-thread [ctl] executor.
 *
 * State (`state` messages back to the server): `connected`/`failed` once the
 * peer connection settles, `playing` on the first received video frame,
 * `unsupported`, or `disconnected`.
 */
class ScreenShareReceiver(
    private val appContext: Context,
    private val serverUrl: String,
    private val deviceId: String,
    private val deviceToken: String,
    val start: ScreenShareProtocol.Start,
    private val onEnded: (reason: String) -> Unit,
) {
    /**
     * Because there is one thread, libwebrtc calls and field changes happen in submission order.
     * stop() shuts the executor down after queuing teardown, so any later submit is dropped.
     */
    private val ctl = Executors.newSingleThreadExecutor { Thread(it, "screen-share-ctl") }
    /**
     * OkHttp pings the signalling socket every 20 s. If a pong does not arrive, the socket fails
     * and onFailure ends the session.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * These are created in begin() and released and nulled by stop(), both on ctl. ws is also read
     * from OkHttp callbacks, report() and onIceCandidate.
     */
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var pc: PeerConnection? = null
    private var ws: WebSocket? = null
    private var eglBase: EglBase? = null

    private var videoTrack: VideoTrack? = null
    /**
     * audioTrack is assigned by onTrack on ctl. audioWanted may be written from any thread, and it
     * is volatile so ctl tasks read its latest value.
     */
    internal var audioTrack: AudioTrack? = null
    @Volatile internal var audioWanted = false

    /**
     * ended is set once, by stop(), and never cleared; tasks and callbacks check it to skip work
     * after teardown has begun. playing flips to true once, on the first frame.
     */
    @Volatile internal var ended = false
    @Volatile private var playing = false
    /** Set when the peer could not be built before the signalling socket was opened. */
    @Volatile private var startFailed = false
    private val tag = "ScreenShare"

    internal val main = Handler(Looper.getMainLooper())
    /**
     * This ends the session after the limit that ScreenShareProtocol.maxDurationMs derives from
     * start.maxSeconds, whether or not video is playing.
     */
    private val maxTimer = Runnable { stop("max_duration") }
    /**
     * "failed" is reported before stop(), because once stop() sets ended, report() drops every
     * state except "disconnected". The other report-then-stop pairs in this class follow the same
     * order.
     */
    internal val connectTimer = Runnable {
        if (!playing) {
            report("failed")
            stop("timeout")
        }
    }

    /** Local ICE candidates produced before the offer has been sent — flushed in order. */
    private val pendingLocal = ArrayList<String>()
    /**
     * wsReady becomes true only after the offer is sent. It is read and written under the
     * pendingLocal lock, so a candidate is either queued before the flush or sent after the offer.
     */
    @Volatile private var wsReady = false

    /** Run [block] on the control executor: serialized against the other
     *  mutations, and silently dropped once shutdown has begun. */
    private fun submit(block: () -> Unit) {
        // The isShutdown check avoids most rejections. stop() can still shut the executor down
        // between the check and execute, which is why the catch is needed.
        try {
            if (!ctl.isShutdown) ctl.execute { block() }
        } catch (_: RejectedExecutionException) {
            // stop() raced us — fine, the session is already being torn down.
        }
    }

    val sessionId get() = start.sessionId

    /** Builds the peer on the ctl executor and opens the signalling socket. */
    fun begin() {
        // The bus is notified and both timers are armed on the caller's thread before any peer
        // work starts. stop() removes both timers.
        ScreenShareBus.start(start)
        main.postDelayed(maxTimer, ScreenShareProtocol.maxDurationMs(start.maxSeconds))
        // Give up if no video frame has played within 45 s.
        main.postDelayed(connectTimer, ScreenShareProtocol.CONNECT_TIMEOUT_MS)
        submit {
            // stop() may already have run before this task is reached; in that case nothing is
            // built.
            if (ended) return@submit
            try {
                // Any failure from initialize through addTransceiver is reported as "unsupported";
                // before the socket exists, the report waits for it to open and authenticate. The
                // factory, module and EGL context already assigned are still released by stop().
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .createInitializationOptions(),
                )
                // Received audio is played out as media (USAGE_MEDIA / CONTENT_TYPE_MOVIE),
                // with the hardware echo canceler and noise suppressor turned off.
                val module = JavaAudioDeviceModule.builder(appContext)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build(),
                    )
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .createAudioDeviceModule()
                adm = module
                val egl = EglBase.create()
                eglBase = egl
                val f = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(module)
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                    .createPeerConnectionFactory()
                factory = f
                val rtc = PeerConnection.RTCConfiguration(
                    AudioTalker.parseIceServers(start.iceServers),
                ).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                }
                // Observer callbacks are not delivered on ctl. onTrack hops back through submit,
                // and onIceCandidate synchronizes on pendingLocal.
                val created = f.createPeerConnection(rtc, Observer())
                    ?: throw IllegalStateException("createPeerConnection returned null")
                pc = created
                // Both transceivers share this receive-only init, so the offer asks for video and
                // audio without sending either.
                val recv = RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                )
                created.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, recv)
                created.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, recv)
                // The socket opens only after the peer exists, so in the normal path the
                // Ready-to-offer step finds pc set.
                openSignalling()
            } catch (t: Throwable) {
                Log.e(tag, "start failed: ${t.message}", t)
                // When the failure came before a socket existed, one is opened only to deliver the
                // error: startFailed makes onOpen authenticate and then report "unsupported". If
                // opening also throws, or ws was already assigned, the report and stop happen here
                // instead.
                if (ws == null) {
                    startFailed = true
                    if (runCatching { openSignalling() }.isSuccess) return@submit
                }
                report("unsupported")
                stop("unsupported")
            }
        }
    }

    private fun openSignalling() {
        val url = ScreenShareProtocol.wsUrl(serverUrl, deviceId)
        ws = wsClient.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // stop() may have run while the socket was connecting. In that case it closes
                    // normally without authenticating.
                    if (ended) {
                        try { webSocket.close(1000, null) } catch (_: Throwable) {}
                        return
                    }
                    // First message authenticates (device token + sessionId).
                    webSocket.send(ScreenShareProtocol.authMessage(deviceToken, start.sessionId))
                    // The peer was never built, so the session is reported as "unsupported" over
                    // the now-authenticated socket and then ended.
                    if (startFailed) { report("unsupported"); stop("unsupported") }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Only these four message kinds act; anything else parseIncoming returns is
                    // ignored. Ended calls stop() directly from the socket thread, and stop()
                    // queues its own teardown.
                    when (val msg = ScreenShareProtocol.parseIncoming(text)) {
                        is ScreenShareProtocol.Incoming.Ready -> submit { offer() }
                        is ScreenShareProtocol.Incoming.Answer -> submit {
                            // An answer that arrives after stop() nulled pc is dropped. If setting
                            // it fails, "failed" is reported and the session ends.
                            val p = pc ?: return@submit
                            p.setRemoteDescription(
                                Sdp("setRemoteDescription", onFail = {
                                    report("failed"); stop("answer_failed")
                                }),
                                SessionDescription(SessionDescription.Type.ANSWER, msg.sdp),
                            )
                        }
                        is ScreenShareProtocol.Incoming.Candidate -> submit {
                            // Errors from one candidate are discarded, so a bad candidate does not
                            // end the session. Candidates that arrive after shutdown never run,
                            // because submit drops them.
                            try {
                                pc?.addIceCandidate(
                                    IceCandidate(msg.mid ?: "", msg.mline, msg.candidate),
                                )
                            } catch (_: Throwable) {}
                        }
                        is ScreenShareProtocol.Incoming.Ended -> stop(msg.reason)
                        else -> Unit
                    }
                }

                // Any socket error, including a missed pong, ends the session.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(tag, "signalling failed: ${t.message}")
                    stop("signalling_failed")
                }

                // This fires when the server starts a close handshake.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // No-op when stop() already ran.
                    stop("signalling_closed")
                }
            },
        )
    }

    /**
     * The flow is: createOffer, then a callback that submits setLocalDescription back onto ctl,
     * then onSet sends the offer and flushes the queued candidates. Failure at either step reports
     * "failed" and stops the session.
     */
    private fun offer() {
        val p = pc ?: return
        p.createOffer(
            Sdp("createOffer", onCreated = { sdp ->
                submit {
                    // p was captured when the offer was requested. If stop() has since nulled pc,
                    // or the session has ended, the description is not applied.
                    if (ended || pc !== p) return@submit
                    p.setLocalDescription(
                        Sdp("setLocalDescription", onSet = {
                            val socket = ws ?: return@Sdp
                            val sdpText = sdp.description
                            synchronized(pendingLocal) {
                                // The offer is sent first and wsReady is set inside the same lock
                                // as the flush, so the server always sees the offer before any
                                // local candidate.
                                socket.send(ScreenShareProtocol.offerMessage(sdpText))
                                wsReady = true
                                for (c in pendingLocal) socket.send(c)
                                pendingLocal.clear()
                            }
                        }, onFail = {
                            report("failed"); stop("offer_failed")
                        }),
                        sdp,
                    )
                }
            }, onFail = {
                report("failed"); stop("offer_failed")
            }),
            MediaConstraints(),
        )
    }

    /** Report a state back to the server. Best-effort by design; swallows
     *  socket errors. */
    internal fun report(state: String) {
        try {
            // After ended, only "disconnected" passes, so callers must report any other state
            // before calling stop(). If ws is null, nothing is sent.
            if (ended && state != "disconnected") return
            ws?.send(ScreenShareProtocol.stateMessage(state))
        } catch (_: Throwable) {}
    }

    /** Idempotent teardown on the ctl executor. */
    fun stop(reason: String) {
        // The first call wins and later calls return at once. This is why the socket callbacks and
        // timers can all call stop() freely.
        if (ended) return
        ended = true
        main.removeCallbacks(maxTimer)
        main.removeCallbacks(connectTimer)
        Log.i(tag, "stopping: $reason")
        // Teardown runs behind any tasks already queued. ctl.shutdown() below lets those tasks
        // finish but rejects new submits.
        submit {
            // Let ScreenShareBus detach the track before the peer connection
            // is disposed; wait up to 2 s for it.
            val release = CountDownLatch(1)
            // ScreenShareBus.end is handed a callback that releases the latch. If that callback
            // never fires, teardown continues after 2 s anyway.
            ScreenShareBus.end(start.sessionId) { release.countDown() }
            try { release.await(2, TimeUnit.SECONDS) } catch (_: Throwable) {}
            // This goes straight to the socket rather than through report(). It must be sent
            // before the close on the next line.
            try { ws?.send(ScreenShareProtocol.stateMessage("disconnected")) } catch (_: Throwable) {}
            try { ws?.close(1000, "stop") } catch (_: Throwable) {}
            try { videoTrack?.removeSink(firstFrame) } catch (_: Throwable) {}
            audioTrack = null
            // Resources are released in dependency order: the peer connection before its factory,
            // and the factory before the audio module and the EGL context that its decoder factory
            // was built on.
            try { pc?.close(); pc?.dispose() } catch (_: Throwable) {}
            try { factory?.dispose() } catch (_: Throwable) {}
            try { adm?.release() } catch (_: Throwable) {}
            try { eglBase?.release() } catch (_: Throwable) {}
            pc = null; ws = null; videoTrack = null; factory = null; adm = null; eglBase = null
            // onEnded runs on the main thread only after every resource has been released, and its
            // exceptions are swallowed.
            main.post { try { onEnded(reason) } catch (_: Throwable) {} }
        }
        // shutdown() does not wait, and the teardown task queued above still runs.
        ctl.shutdown()
    }

    /**
     * onFrame runs for every decoded frame, but it acts only on the first one before the session
     * ends. Removing connectTimer here stops the timeout from firing once playback has begun.
     */
    internal val firstFrame = object : VideoSink {
        override fun onFrame(frame: VideoFrame?) {
            if (playing || ended) return
            playing = true
            main.removeCallbacks(connectTimer)
            report("playing")
            Log.i(tag, "playing (${start.sessionId})")
        }
    }

    /** Enables or disables playout of the received audio track. Default off. */
    fun setAudioEnabled(on: Boolean) {
        // Repeated calls with the same value do nothing. The value is stored even before a track
        // exists, so onTrack applies it later. The queued task reads audioWanted when it runs, so
        // rapid toggles settle on the latest value.
        if (audioWanted == on) return
        audioWanted = on
        submit {
            if (ended) return@submit
            try { audioTrack?.setEnabled(audioWanted) } catch (_: Throwable) {}
        }
    }

    // ── PeerConnection.Observer ──────────────────────────────────────────────

    private inner class Observer : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

        override fun onIceCandidate(candidate: IceCandidate?) {
            // Until the offer has been sent, the encoded candidate message is queued rather than
            // sent.
            candidate ?: return
            val msg = ScreenShareProtocol.candidateMessage(
                candidate.sdp,
                candidate.sdpMid,
                candidate.sdpMLineIndex,
            )
            synchronized(pendingLocal) {
                val socket = ws
                if (wsReady && socket != null) socket.send(msg) else pendingLocal.add(msg)
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            // Only CONNECTED and FAILED are acted on. DISCONNECTED and the other states are
            // ignored and left to the timers and the signalling socket.
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> report("connected")
                PeerConnection.PeerConnectionState.FAILED -> { report("failed"); stop("connection_failed") }
                else -> {}
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            // ended is checked both before submitting and inside the task, because stop() can run
            // in between. The video track is handed to the bus only while the EGL context still
            // exists.
            val track = transceiver?.receiver?.track() ?: return
            when (track) {
                is VideoTrack -> if (!ended) submit {
                    if (ended) return@submit
                    videoTrack = track
                    try { track.addSink(firstFrame) } catch (_: Throwable) {}
                    eglBase?.eglBaseContext?.let { ScreenShareBus.track(start.sessionId, track, it) }
                }
                is AudioTrack -> if (!ended) submit {
                    if (ended) return@submit
                    // The track is enabled or muted according to audioWanted at the moment it
                    // arrives.
                    audioTrack = track
                    try { track.setEnabled(audioWanted) } catch (_: Throwable) {}
                }
                else -> {}
            }
        }
    }

    /**
     * A single adapter serves both create and set operations. Both kinds of failure log op and
     * call onFail, while each success callback is optional and is skipped when absent.
     */
    internal inner class Sdp(
        private val op: String,
        private val onCreated: ((SessionDescription) -> Unit)? = null,
        private val onSet: (() -> Unit)? = null,
        private val onFail: () -> Unit,
    ) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) { onCreated?.invoke(sdp) }
        override fun onSetSuccess() { onSet?.invoke() }
        override fun onCreateFailure(error: String?) { Log.e(tag, "$op failed: $error"); onFail() }
        override fun onSetFailure(error: String?) { Log.e(tag, "$op failed: $error"); onFail() }
    }
}
