/*
 * Runs RtspOpusFix.FixingSocket against a loopback server acting as a camera. The server answers
 * DESCRIBE with an SDP carrying an Opus track and SETUP with a bare OK. It then sends two
 * interleaved RTP packets on channel 2 and one on channel 0. The socket is expected to pass the
 * RTSP replies through unchanged. Before the first packet on the Opus channel it must inject an
 * OpusHead frame and an OpusTags frame. sdpAndControlRules checks the SDP parsing and control
 * matching on their own.
 */
package com.eltavo.player.player

import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RtspOpusFixTest {
    /**
     * The audio track uses payload 97 as opus/48000/2 with control trackID=2.
     */
    private val sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n" +
        "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 opus/48000/2\r\na=control:trackID=2\r\n"

    /** One interleaved RTP packet on [channel]: version 2, payload type 97, sequence 100. */
    private fun rtp(channel: Int): ByteArray {
        val rtp = byteArrayOf(0x80.toByte(), 97, 0, 100, 0, 0, 0, 1, 0x11, 0x22, 0x33, 0x44, 9, 9, 9)
        // RTSP interleaved framing: marker byte, channel, then a two-byte big-endian length. The
        // high byte is 0 because the packet is under 256 bytes.
        return byteArrayOf(0x24, channel.toByte(), 0, rtp.size.toByte()) + rtp
    }

    @Test
    fun firstOpusFrameComesWithOpusHeadAndOpusTags() {
        // Port 0 picks a free port, and the backlog of 1 is enough for one client.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
            val camera = Thread {
                server.accept().use { s ->
                    val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    // Reads and discards request lines up to the blank line that ends the headers.
                    generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.count()
                    s.getOutputStream().write(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: application/sdp\r\n" +
                        "Content-Length: ${sdp.length}\r\n\r\n$sdp").toByteArray(Charsets.ISO_8859_1))
                    generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.count()
                    s.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 2\r\n\r\n".toByteArray())
                    s.getOutputStream().write(rtp(2) + rtp(2) + rtp(0))
                    s.getOutputStream().flush()
                }
            }.apply { start() }

            val socket = RtspOpusFix.FixingSocket(Socket(server.inetAddress, server.localPort))
            socket.use {
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                out.write("DESCRIBE rtsp://cam/stream RTSP/1.0\r\nCSeq: 1\r\n\r\n".toByteArray())
                // A single read is expected to return the whole DESCRIBE reply.
                val describe = String(ByteArray(1000).let { it.copyOf(input.read(it)) }, Charsets.ISO_8859_1)
                assertTrue(describe.endsWith(sdp))
                // interleaved=2-3 puts the Opus track, trackID=2, on channel 2.
                out.write(("SETUP rtsp://cam/stream/trackID=2 RTSP/1.0\r\nCSeq: 2\r\n" +
                    "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n\r\n").toByteArray())
                val setup = ByteArray(100).let { it.copyOf(input.read(it)) }
                assertTrue(String(setup).startsWith("RTSP/1.0 200 OK"))

                fun frame(): ByteArray {
                    val head = ByteArray(4).also { input.readFully(it) }
                    // The body length comes from bytes 2 and 3 of the prefix, big-endian.
                    val body = ByteArray(((head[2].toInt() and 0xFF) shl 8) or (head[3].toInt() and 0xFF))
                    input.readFully(body)
                    return head + body
                }
                val opusHead = frame()
                assertEquals(2, opusHead[1].toInt())
                // Index 7 is the low byte of the RTP sequence number. The injected frames take 98
                // and 99, just before the camera's 100.
                assertEquals(98, opusHead[7].toInt())
                // The payload starts after the 4-byte prefix and the 12-byte RTP header.
                assertArrayEquals(RtspOpusFix.opusHead(2), opusHead.copyOfRange(16, opusHead.size))
                assertArrayEquals("timestamp and SSRC are the camera's", rtp(2).copyOfRange(8, 16), opusHead.copyOfRange(8, 16))
                val opusTags = frame()
                assertEquals(99, opusTags[7].toInt())
                assertEquals("OpusTags", String(opusTags.copyOfRange(16, 24)))
                assertArrayEquals(rtp(2), frame())
                // The second camera packet on channel 2 arrives unchanged.
                assertArrayEquals("primed once per channel", rtp(2), frame())
                assertArrayEquals("other channels pass untouched", rtp(0), frame())
            }
            // Waits for the camera thread so the server socket is not closed under it.
            camera.join()
        }
    }

    @Test
    fun sdpAndControlRules() {
        assertEquals(listOf(RtspOpusFix.OpusTrack("trackID=2", 2)), RtspOpusFix.opusTracks(sdp))
        // Upper-case OPUS and LF-only line endings are accepted, and the channel count comes from
        // the rtpmap.
        assertEquals(listOf(RtspOpusFix.OpusTrack("a", 1)),
            RtspOpusFix.opusTracks("m=audio 0 RTP/AVP 97\na=rtpmap:97 OPUS/48000/1\na=control:a\n"))
        // An m-line listing a second payload type (97 0) is not taken as an Opus track.
        assertTrue(RtspOpusFix.opusTracks("m=audio 0 RTP/AVP 97 0\na=rtpmap:97 opus/48000/2\na=control:a\n").isEmpty())
        // A query string and a trailing slash are ignored when matching controls. trackID=22 does
        // not match trackID=2 by prefix.
        assertTrue(RtspOpusFix.matchesControl("rtsp://cam/s/?track=a", "track=a"))
        assertTrue(RtspOpusFix.matchesControl("rtsp://cam/s/a/?x=1", "rtsp://cam/s/a"))
        assertTrue(!RtspOpusFix.matchesControl("rtsp://cam/s/trackID=22", "trackID=2"))
        // Ten bytes are too short to build header frames from, so none are made.
        assertEquals(0, RtspOpusFix.headerFrames(ByteArray(10), 2).size)
        // An OpusHead without a channel mapping table is 19 bytes.
        assertEquals(19, RtspOpusFix.opusHead(1).size)
    }
}
