package com.eltavo.player.remote

import java.net.URLEncoder
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android-free core of the WebRTC screen-share feed: wire messages, layout
 * metadata and tile geometry.
 */
object ScreenShareProtocol {
    /** States accepted by [stateMessage]. */
    val STATES = setOf(
        "connecting", "connected", "playing", "failed",
        "disconnected", "unsupported",
    )

    data class Start(
        val sessionId: String,
        val sharedBy: String,
        val guest: Boolean,
        val maxSeconds: Int,
        val iceServers: JSONArray,
        /** True only when the payload's `audio` field is exactly `true`. */
        val audio: Boolean = false,
    )

    data class Code(val code: String, val shownUrl: String, val qrPngBase64: String?)

    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float)

    /** Layout metadata: spotlighted and audio session ids plus the sharer count. */
    data class Layout(val spotlight: String?, val audio: String?, val count: Int) {
        companion object {
            val NONE = Layout(null, null, 0)
        }
    }

    sealed class Incoming {
        data class Answer(val sdp: String) : Incoming()
        data class Candidate(val candidate: String, val mid: String?, val mline: Int) : Incoming()
        object Ready : Incoming()
        data class Ended(val reason: String) : Incoming()
        object Ignored : Incoming()
    }

    private val SESSION_ID = Regex("^[A-Za-z0-9_-]{1,128}$")

    /** A PNG data URL; group 1 is the base64 payload. */
    private val QR_DATA_URL = Regex("^data:image/png;base64,([A-Za-z0-9+/=]+)$")

    /** Control / bidi / zero-width characters stripped from panel names. */
    private val UNSAFE =
        Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u200b-\\u200f\\u2028-\\u202e\\u2066-\\u2069]")

    private const val MAX_NAME = 40

    const val MAX_TILES = 4

    const val PLAYOUT_CONTENT_TYPE = 3

    const val PLAYOUT_USAGE = 1

    const val TILE_BORDER_PX = 2

    const val CONNECT_TIMEOUT_MS = 45_000L

    /** max_seconds clamped to [60, 28800], in ms, plus 5 s of slack. */
    fun maxDurationMs(maxSeconds: Int): Long = maxSeconds.coerceIn(60, 28800) * 1000L + 5_000L

    /** Parse the start `payload` object; null when the session id fails the wire grammar. */
    fun parseStart(o: JSONObject?): Start? {
        if (o == null) return null
        // A session_id that is absent or not a JSON string rejects the whole payload. Other fields
        // fall back to defaults instead.
        val sessionId = o.opt("session_id") as? String ?: return null
        if (!SESSION_ID.matches(sessionId)) return null
        return Start(
            sessionId = sessionId,
            sharedBy = cleanName(o.opt("shared_by") as? String),
            guest = o.optBoolean("guest", false),
            maxSeconds = o.optInt("max_seconds", 3600),
            iceServers = o.optJSONArray("ice_servers") ?: JSONArray(),
            audio = o.opt("audio") == true,
        )
    }

    /** Strip control/bidi chars and collapse whitespace, capped to [MAX_NAME] chars. */
    fun cleanName(raw: String?): String =
        (raw ?: "")
            .replace(UNSAFE, " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_NAME)

    /**
     * The per-device screen-share WebSocket URL, with an http(s):// server
     * URL mapped to ws(s)://. The device id is URL-encoded.
     */
    fun wsUrl(serverUrl: String, deviceId: String): String {
        var base = serverUrl.trim().trimEnd('/')
        base = when {
            base.startsWith("https://", true) -> "wss://" + base.substring(8)
            base.startsWith("http://", true) -> "ws://" + base.substring(7)
            else -> base
        }
        // URLEncoder encodes in form style, so a space in the id becomes '+'.
        return base + "/api/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/screen-share/ws"
    }

    fun authMessage(deviceToken: String, sessionId: String): String = JSONObject()
        .put("type", "auth")
        .put("device_token", deviceToken)
        .put("session_id", sessionId)
        .toString()

    fun offerMessage(sdp: String): String =
        JSONObject().put("type", "webrtc/offer").put("value", sdp).toString()

    fun candidateMessage(candidate: String, mid: String?, mline: Int?): String {
        val obj = JSONObject().put("type", "webrtc/candidate").put("value", candidate)
        // mid and mline are written only when usable (non-empty, non-negative), so the server
        // never sees a null or -1 field.
        if (!mid.isNullOrEmpty()) obj.put("mid", mid)
        if (mline != null && mline >= 0) obj.put("mline", mline)
        return obj.toString()
    }

    fun stateMessage(value: String): String {
        // Throws IllegalArgumentException for any value outside STATES. Callers must pass one of
        // those literals.
        require(value in STATES) { "unknown state $value" }
        return JSONObject().put("type", "state").put("value", value).toString()
    }

    /**
     * Classify a server frame. Only a well-formed answer/candidate flows on;
     * anything malformed is ignored rather than failing the session.
     */
    fun parseIncoming(text: String?): Incoming {
        // A null text returns Ignored from inside the lambda. Any JSON parse failure also maps to
        // Ignored, so a bad frame never throws out of here.
        val obj = runCatching { JSONObject(text ?: return Incoming.Ignored) }
            .getOrElse { return Incoming.Ignored }
        return when (obj.optString("type")) {
            "webrtc/answer" -> {
                val sdp = obj.opt("value") as? String
                // Only a string starting with the SDP version line "v=0" is accepted as an answer.
                // A non-string or other text is dropped.
                if (sdp != null && sdp.startsWith("v=0")) Incoming.Answer(sdp) else Incoming.Ignored
            }
            "webrtc/candidate" -> {
                val c = obj.opt("value") as? String
                if (c.isNullOrEmpty()) {
                    Incoming.Ignored
                } else {
                    Incoming.Candidate(
                        candidate = c,
                        mid = obj.opt("mid") as? String,
                        mline = (obj.opt("mline") as? Number)?.toInt()?.takeIf { it >= 0 } ?: 0,
                    )
                }
            }
            "ready" -> Incoming.Ready
            "ended" -> Incoming.Ended(obj.optString("reason").ifEmpty { "ended" })
            else -> Incoming.Ignored
        }
    }

    /**
     * Whether a stop for [stopId] ends the running session [currentId]. A
     * stop without a session id applies to whatever is running.
     */
    fun stopApplies(currentId: String?, stopId: String?): Boolean =
        currentId != null && (stopId.isNullOrEmpty() || stopId == currentId)

    /** Parse the layout metadata doc ({count, spotlight, audio}). */
    fun parseLayout(o: JSONObject?): Layout {
        if (o == null) return Layout.NONE
        return Layout(
            spotlight = parseLayoutId(o, "spotlight"),
            audio = parseLayoutId(o, "audio"),
            count = (o.opt("count") as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
        )
    }

    private fun parseLayoutId(o: JSONObject, key: String): String? {
        val v = o.opt(key) as? String
        // Ids that fail the session-id grammar are treated as absent.
        return v?.takeIf { SESSION_ID.matches(it) }
    }

    /**
     * Tile rectangles (normalized 0..1 of the video area) for [n] visible tiles.
     */
    fun rects(n: Int, portrait: Boolean): List<Rect> {
        // Zero or negative n still yields one full-area tile. n above 4 gets the 2×2 grid.
        if (n <= 1) return listOf(Rect(0f, 0f, 1f, 1f))
        if (n == 2) {
            return if (portrait) {
                listOf(Rect(0f, 0f, 1f, 0.5f), Rect(0f, 0.5f, 1f, 0.5f))
            } else {
                listOf(Rect(0f, 0f, 0.5f, 1f), Rect(0.5f, 0f, 0.5f, 1f))
            }
        }
        if (n == 3) {
            return listOf(
                Rect(0f, 0f, 0.5f, 0.5f),
                Rect(0.5f, 0f, 0.5f, 0.5f),
                Rect(0.25f, 0.5f, 0.5f, 0.5f),
            )
        }
        return listOf(
            Rect(0f, 0f, 0.5f, 0.5f),
            Rect(0.5f, 0f, 0.5f, 0.5f),
            Rect(0f, 0.5f, 0.5f, 0.5f),
            Rect(0.5f, 0.5f, 0.5f, 0.5f),
        )
    }

    /**
     * The ids to render ([order] is the connect order, oldest first): the
     * spotlighted sharer fullscreen, else the first four.
     */
    fun visibleIds(order: List<String>, layout: Layout): List<String> {
        val spot = layout.spotlight
        // A spotlight id that is not connected is ignored, and the layout falls back to the grid.
        return if (spot != null && spot in order) listOf(spot) else order.take(MAX_TILES)
    }

    /** The layout's audio sharer when it is in [order], else the newest (last in connect order);
     * null when audio is suppressed. */
    fun audioId(order: List<String>, layout: Layout, suppressed: Boolean = false): String? {
        if (suppressed) return null
        val pick = layout.audio
        // With an empty order, this returns null.
        return if (pick != null && pick in order) pick else order.lastOrNull()
    }

    /** The oldest connections to stop so that three remain. */
    fun toReplace(order: List<String>): List<String> = order.take(max(0, order.size - 3))

    /** Substitute {name}; a template without the token returns verbatim. */
    fun fmt(template: String, name: String): String = template.replace("{name}", name)

    /** Corner badge text: the shared-by template plus the guest suffix. */
    fun badgeText(sharedByTemplate: String, guestWord: String, sharedBy: String, guest: Boolean): String =
        fmt(sharedByTemplate, sharedBy) + if (guest) " · $guestWord" else ""

    /**
     * Parse the pairing-code doc; the share URL drops its http(s)://
     * scheme, and the QR (may be null) must be a well-formed PNG data URL
     * or it is discarded while the pairing code stays.
     */
    fun parseCode(o: JSONObject?): Code? {
        if (o == null) return null
        val code = o.opt("code") as? String ?: return null
        // A blank code or one longer than 32 characters rejects the whole doc. The QR and URL are
        // optional by comparison.
        if (code.isBlank() || code.length > 32) return null
        // Only the base64 group is kept. A QR that does not match becomes null without dropping
        // the code.
        val qr = (o.opt("qr") as? String)?.let { QR_DATA_URL.matchEntire(it)?.groupValues?.get(1) }
        // A blank or missing url falls back to "/share".
        val shownUrl = (o.opt("url") as? String)?.ifBlank { null } ?: "/share"
        return Code(code, shownUrl.replace(Regex("^https?://", RegexOption.IGNORE_CASE), ""), qr)
    }

    /** Largest box with the `vw×vh` aspect fitting the `pw×ph` container, as `w×h`. */
    fun fit(pw: Int, ph: Int, vw: Int, vh: Int): Pair<Int, Int> {
        // A zero or negative dimension would divide by zero or give a meaningless ratio, so the
        // container size is returned unchanged.
        if (pw <= 0 || ph <= 0 || vw <= 0 || vh <= 0) return pw to ph
        // Compares the aspect ratios by cross-multiplying in Long, so there is no float rounding
        // and no Int overflow on large sizes. Example: pw=1920, ph=1200, vw=1280, vh=720 gives
        // 1200*1280 >= 1920*720, so the box is width-bound at 1920×1080.
        return if (ph.toLong() * vw >= pw.toLong() * vh) {
            pw to (pw.toLong() * vh / vw).toInt()
        } else {
            (ph.toLong() * vw / vh).toInt() to ph
        }
    }

    /** Code badge shows when there is a code and it is not suppressed. */
    fun codeShown(code: Code?, suppressed: Boolean): Boolean = code != null && !suppressed

    /** Border pixel width around a video tile: 2 when more than one tile is
     * visible, 0 for a single full-screen tile. */
    fun tileBorderPx(visible: Int): Int = if (visible > 1) TILE_BORDER_PX else 0
}
