package com.eltavo.player.testing

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

/**
 * An SNTP server on 127.0.0.1:123 for one test: each request is answered with [nowMs] as a
 * stratum-1 server reply. Binding port 123 needs root, as CI runs.
 */
class NtpResponder(private val nowMs: () -> Long, stratum: Int = 1) : AutoCloseable {
    private val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))
    private val thread = Thread {
        try {
            while (true) {
                val request = DatagramPacket(ByteArray(48), 48)
                socket.receive(request)
                val reply = ByteArray(48)
                reply[0] = 0x24 // LI 0, version 4, mode 4 (server)
                reply[1] = stratum.toByte()
                val ms = nowMs()
                val seconds = ms / 1000 + 2_208_988_800L
                val fraction = (ms % 1000) * (1L shl 32) / 1000
                for (i in 0 until 4) {
                    reply[40 + i] = (seconds shr (24 - 8 * i)).toByte()
                    reply[44 + i] = (fraction shr (24 - 8 * i)).toByte()
                }
                socket.send(DatagramPacket(reply, 48, request.address, request.port))
            }
        } catch (_: SocketException) {
        }
    }.apply { isDaemon = true; start() }

    /** Closes the socket and waits for the thread, which holds the port until its receive returns. */
    override fun close() {
        socket.close()
        thread.join()
    }
}
