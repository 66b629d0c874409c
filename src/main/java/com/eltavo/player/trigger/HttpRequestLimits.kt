package com.eltavo.player.trigger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads/parses the client-controlled part of a request with three bounds:
 *
 * - **Line size cap** — a header line may not exceed [MAX_LINE_BYTES]. Refusing past the cap keeps the
 *   per-line allocation bounded.
 * - **Header-count cap** — a client can't send more than [MAX_HEADER_LINES] header lines.
 * - **Total time budget** — caller hands a wall-clock deadline; once passed, reading throws [TooLarge].
 *
 * Bodies are *not* read here.
 */
object HttpRequestLimits {

    const val MAX_LINE_BYTES = 8192
    const val MAX_HEADER_LINES = 64
    /** 10 s overall budget for a request. */
    const val REQUEST_DEADLINE_MS = 10_000L
    const val MAX_CLIENTS = 8

    data class Head(val requestLine: String, val headers: Map<String, String>, val contentLength: Int)

    /**
     * @param now clock source compared against [deadlineMs].
     * @return `null` on EOF before any byte of the line was read; throws [TooLarge] when a line busts the cap;
     *         throws, also, when the deadline is exceeded mid-read.
     */
    fun readLine(input: InputStream, maxBytes: Int, deadlineMs: Long, now: () -> Long): String? {
        val buf = ByteArrayOutputStream(128)
        var any = false
        while (true) {
            // Checked before every byte, so a client trickling one byte at a time still hits the
            // deadline; a read that blocks is not interrupted by this check.
            if (now() > deadlineMs) throw TooLarge("request head not received in time")
            val b = input.read()
            // EOF mid-line returns the partial line rather than null, so a head cut short still
            // parses.
            if (b < 0) return if (any) buf.finish() else null
            any = true
            if (b == '\n'.code) return buf.finish()
            // The check runs before the write, so a line may hold exactly maxBytes bytes; byte
            // maxBytes+1 throws. The newline and a trailing CR do not count once seen, but a CR
            // stored before the newline does.
            if (buf.size() >= maxBytes) throw TooLarge("header line over $maxBytes bytes")
            buf.write(b)
        }
    }

    /** Reads the request line + headers + content-length, all on the shared deadline. Returns null on EOF
     *  before the request line. Extra headers beyond [keepHeaders] are read-and-discarded (counted against
     *  [MAX_HEADER_LINES]) so the returned map stays bounded. */
    fun readHead(input: InputStream, deadlineMs: Long, now: () -> Long, keepHeaders: Int = 32): Head? {
        val requestLine = readLine(input, MAX_LINE_BYTES, deadlineMs, now) ?: return null
        val headers = HashMap<String, String>()
        var contentLength = 0
        var count = 0
        while (true) {
            // EOF among headers ends the head like a blank line.
            val line = readLine(input, MAX_LINE_BYTES, deadlineMs, now) ?: break
            if (line.isEmpty()) break
            count++
            if (count > MAX_HEADER_LINES) throw TooLarge("more than $MAX_HEADER_LINES headers")
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                // A non-numeric or overflowing value becomes 0; a repeated header keeps the last
                // value.
                contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            val sep = line.indexOf(':')
            // Lines without a colon, or starting with one, still count toward MAX_HEADER_LINES but
            // are not stored.
            if (sep > 0 && headers.size < keepHeaders) {
                headers[line.substring(0, sep).trim().lowercase()] = line.substring(sep + 1).trim()
            }
        }
        return Head(requestLine, headers, contentLength)
    }

    class TooLarge(message: String) : IOException(message)

    /**
     * Strips one trailing CR so both CRLF and bare LF endings give the same text.
     */
    private fun ByteArrayOutputStream.finish(): String =
        toByteArray().toString(Charsets.UTF_8).let { if (it.endsWith('\r')) it.dropLast(1) else it }
}
