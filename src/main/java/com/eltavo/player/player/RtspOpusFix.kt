package com.eltavo.player.player

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * Wraps an RTSP connection so that each Opus audio track starts with the
 * OpusHead and OpusTags frames an Opus decoder expects. The two frames are
 * synthesised once per interleaved channel, from the SDP and SETUP requests
 * seen going past on the connection.
 */
object RtspOpusFix {

    /** Upper bound on one RTSP header block, and on unparsed request bytes kept. */
    private const val MAX_HEADER = 64 * 1024

    /** An Opus media section of an SDP: its control attribute and its channel count. */
    data class OpusTrack(val control: String, val channels: Int)

    /** The trimmed value of the first header called [name] (ignoring case), or null. */
    private fun headerValue(headers: String, name: String): String? {
        return headers.lineSequence()
            .firstOrNull { it.startsWith("$name:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
    }

    /**
     * The Opus media sections of an SDP body: each control attribute paired with
     * the channel count from its rtpmap, clamped to 1..2 and 2 if none is given.
     * A section whose payloads are not all Opus, or that has no control
     * attribute, is skipped.
     */
    fun opusTracks(sdp: String): List<OpusTrack> {
        val media = ArrayList<MutableList<String>>()
        for (line in sdp.split('\n')) {
            val l = line.trimEnd('\r')
            if (l.startsWith("m=")) media.add(mutableListOf())
            media.lastOrNull()?.add(l)
        }
        return media.mapNotNull { section ->
            val payloads = section[0].split(' ').drop(3).filter { it.isNotEmpty() }
            val rtpmap = section.filter { it.startsWith("a=rtpmap:", ignoreCase = true) }
                .associate { line ->
                    val map = line.substring("a=rtpmap:".length)
                    map.substringBefore(' ') to map.substringAfter(' ', "")
                }
            if (payloads.isEmpty() || !payloads.all { rtpmap[it]?.substringBefore('/').equals("opus", true) }) {
                return@mapNotNull null
            }
            val control = section.firstOrNull { it.startsWith("a=control:", ignoreCase = true) }
                ?.substring("a=control:".length)?.trim()
            if (control.isNullOrEmpty()) return@mapNotNull null
            val channels = rtpmap[payloads.first()]?.split('/')?.getOrNull(2)
                ?.trim()?.toIntOrNull()?.coerceIn(1, 2)
                ?: 2
            OpusTrack(control, channels)
        }
    }

    /**
     * True if a SETUP request URL is for the track an SDP control attribute names.
     * An absolute control is compared without its query string and trailing
     * slashes; a relative one must appear as a path or query element of the URL.
     */
    fun matchesControl(url: String, control: String): Boolean {
        if (control.contains("://")) {
            return url.substringBefore('?').trimEnd('/') == control.substringBefore('?').trimEnd('/')
        }
        return Regex("""(^|[/?&])${Regex.escape(control)}(\s|$)""").containsMatchIn(url)
    }

    fun opusHead(channels: Int): ByteArray {
        val head = ByteArray(19)
        val magic = "OpusHead".toByteArray(Charsets.US_ASCII)
        magic.copyInto(head, 0, 0, magic.size)
        head[8] = 1                        // version
        head[9] = channels.toByte()
        head[10] = 56; head[11] = 1        // pre-skip 312, LE
        for (i in 0 until 4) head[12 + i] = (48000 shr (8 * i)).toByte()  // input rate, LE
        // channel mapping family 0, no mapping table (mono/stereo)
        return head
    }

    fun opusTags(): ByteArray =
        "OpusTags".toByteArray(Charsets.US_ASCII) + ByteArray(8)  // vendor-string length 0, comment count 0

    /**
     * The two mandatory opening frames (RFC 7845 5), wrapped as interleaved RTP.
     * Their sequence numbers come just before the camera's own packet, so the real
     * audio that follows continues the numbering instead of restarting it.
     */
    fun headerFrames(frame: ByteArray, channels: Int): ByteArray {
        if (frame.size < 16) return ByteArray(0)
        if ((frame[4].toInt() and 0xC0) != 0x80) return ByteArray(0)
        val payloadType = frame[5].toInt() and 0x7F
        val firstSeq = ((frame[6].toInt() and 0xFF) shl 8) or (frame[7].toInt() and 0xFF)
        return packet(payloadType, frame, 4, (firstSeq - 2) and 0xFFFF, opusHead(channels)) +
                packet(payloadType, frame, 4, (firstSeq - 1) and 0xFFFF, opusTags())
    }

    private fun packet(payloadType: Int, frame: ByteArray, ssrcAt: Int, seq: Int, payload: ByteArray): ByteArray {
        val rtp = ByteArray(12 + payload.size)
        rtp[0] = 0x80.toByte()
        rtp[1] = payloadType.toByte()
        rtp[2] = (seq shr 8).toByte()
        rtp[3] = seq.toByte()
        frame.copyInto(rtp, 4, ssrcAt + 4, ssrcAt + 12)
        payload.copyInto(rtp, 12)
        val out = ByteArray(4 + rtp.size)
        out[0] = '$'.code.toByte()
        out[1] = frame[1]
        out[2] = (rtp.size shr 8).toByte()
        out[3] = rtp.size.toByte()
        rtp.copyInto(out, 4)
        return out
    }

    /** State shared by the two halves of one RTSP connection. */
    class State {
        @Volatile var tracks: List<OpusTrack> = emptyList()
        /** interleaved channel -> the channel count negotiated for that track. */
        val channelCounts = java.util.concurrent.ConcurrentHashMap<Int, Int>()
        /** Channels whose header frames have already been sent. */
        val primed: java.util.concurrent.ConcurrentHashMap.KeySetView<Int, Boolean> =
            java.util.concurrent.ConcurrentHashMap.newKeySet()

        /**
         * Watch an outgoing request header block. A SETUP for an Opus track maps
         * the interleaved channel in its Transport header to that track's
         * channel count.
         */
        fun onRequest(head: String) {
            if (!head.startsWith("SETUP ")) return
            val url = head.substringAfter(' ').substringBefore(' ')
            val track = tracks.firstOrNull { matchesControl(url, it.control) } ?: return
            val transport = head.lineSequence().firstOrNull { it.startsWith("transport:", ignoreCase = true) } ?: return
            val channel = Regex("""interleaved=(\d+)""", RegexOption.IGNORE_CASE)
                .find(transport)?.groupValues?.get(1)?.toIntOrNull() ?: return
            channelCounts[channel] = track.channels
        }
    }

    class FixingInputStream(inner: InputStream, private val state: State) : InputStream() {
        private val src = BufferedInputStream(inner, 64 * 1024)
        private var buf = ByteArray(0)
        private var pos = 0

        override fun read(): Int {
            if (pos >= buf.size && !fill()) return -1
            return buf[pos++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (pos >= buf.size && !fill()) return -1
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }

        // bytes left in the current chunk
        override fun available(): Int = buf.size - pos

        override fun close() = src.close()

        private fun fill(): Boolean {
            val marker = src.read()
            if (marker < 0) return false
            buf = when (marker) {
                0x24 -> frame()                  // '$': interleaved RTP frame
                // RTSP message: its header block and body are read whole
                else -> message(marker)
            }
            pos = 0
            return true
        }

        private fun frame(): ByteArray {
            val hdr = readExactly(3)   // channel + big-endian length
            val len = ((hdr[1].toInt() and 0xFF) shl 8) or (hdr[2].toInt() and 0xFF)
            val frame = byteArrayOf(0x24) + hdr + readExactly(len)
            val channels = state.channelCounts[frame[1].toInt() and 0xFF] ?: return frame
            // prime once per channel; headerFrames gives nothing unless this frame is RTP version 2
            if (!state.primed.add(frame[1].toInt() and 0xFF)) return frame
            return headerFrames(frame, channels) + frame
        }

        private fun message(first: Int): ByteArray {
            val sb = StringBuilder().append(first.toChar())
            while (true) {
                val c = src.read()
                if (c < 0) throw EOFException("camera closed mid-message")
                sb.append(c.toChar())
                if (sb.endsWith("\r\n\r\n") || sb.endsWith("\n\n")) break
                // a header block this long means the framing has been lost
                if (sb.length > MAX_HEADER) throw IOException("RTSP header too long")
            }
            val header = sb.toString()
            val body = headerValue(header, "content-length")?.toIntOrNull()
                ?.let { if (it > 0) readExactly(it) else ByteArray(0) }
                ?: ByteArray(0)
            // read the Opus tracks from the DESCRIBE reply, before its SETUPs go out
            if (headerValue(header, "content-type").orEmpty().startsWith("application/sdp", true)) {
                state.tracks = opusTracks(String(body, Charsets.ISO_8859_1))
            }
            return header.toByteArray(Charsets.ISO_8859_1) + body
        }

        private fun readExactly(n: Int): ByteArray {
            // grow with the bytes that actually arrive rather than with the declared length
            val out = ByteArrayOutputStream(minOf(n, MAX_HEADER))
            val chunk = ByteArray(minOf(n, MAX_HEADER))
            var left = n
            while (left > 0) {
                val r = src.read(chunk, 0, minOf(left, chunk.size))
                if (r < 0) throw EOFException("camera closed mid-message")
                out.write(chunk, 0, r)
                left -= r
            }
            return out.toByteArray()
        }
    }

    /** Passes writes through and hands each complete request header block to [State.onRequest]. */
    class WatchingOutputStream(private val inner: OutputStream, private val state: State) : OutputStream() {
        private val pending = StringBuilder()

        override fun write(b: Int) { inner.write(b); see(byteArrayOf(b.toByte()), 0, 1) }
        override fun write(b: ByteArray, off: Int, len: Int) { inner.write(b, off, len); see(b, off, len) }
        override fun flush() = inner.flush()
        override fun close() = inner.close()

        private fun see(b: ByteArray, off: Int, len: Int) {
            // split the written bytes into requests: a header block plus its declared body
            pending.append(String(b, off, len, Charsets.ISO_8859_1))
            while (true) {
                val end = pending.indexOf("\r\n\r\n")
                if (end < 0) break
                val header = pending.substring(0, end + 4)
                val body = headerValue(header, "content-length")?.toIntOrNull() ?: 0
                if (pending.length < end + 4 + body) break  // body still to come
                state.onRequest(header)
                pending.delete(0, end + 4 + body)
            }
            if (pending.length > MAX_HEADER) pending.setLength(0)
        }
    }

    /**
     * A Socket wrapping one RTSP connection: reads go through [FixingInputStream]
     * and writes through [WatchingOutputStream], both sharing one [State].
     */
    class FixingSocket(private val inner: Socket) : Socket() {
        private val state = State()
        private val input by lazy { FixingInputStream(inner.getInputStream(), state) }
        private val output by lazy { WatchingOutputStream(inner.getOutputStream(), state) }

        override fun getInputStream(): InputStream = input
        override fun getOutputStream(): OutputStream = output
        override fun shutdownInput() = inner.shutdownInput()
        override fun shutdownOutput() = inner.shutdownOutput()
        override fun setSoTimeout(timeout: Int) { inner.soTimeout = timeout }
        override fun getSoTimeout() = inner.soTimeout
        override fun close() = inner.close()
        override fun isConnected() = inner.isConnected
        override fun isClosed() = inner.isClosed
        override fun getInetAddress() = inner.inetAddress
        override fun getPort() = inner.port
    }
}
