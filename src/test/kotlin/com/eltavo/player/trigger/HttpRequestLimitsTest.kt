/*
 * Checks how HttpRequestLimits reads an HTTP request head: the request line, headers keyed in
 * lower case and a Content-Length, with limits on line length, header count and elapsed time. The
 * clock is passed in, so never holds time still, and a counting clock makes time run out.
 */
package com.eltavo.player.trigger

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpRequestLimitsTest {
    private fun input(s: String) = ByteArrayInputStream(s.toByteArray())
    private val never = { 0L }

    @Test
    fun readsTheHeadWithinItsBounds() {
        // The line without a colon is dropped, and the body after the blank line stays unread.
        val head = HttpRequestLimits.readHead(
            input("POST /t HTTP/1.1\r\nHost: x\r\nContent-Length: 12\r\nbad line\r\n\r\nbody"), 1, never)!!
        assertEquals("POST /t HTTP/1.1", head.requestLine)
        assertEquals(mapOf("host" to "x", "content-length" to "12"), head.headers)
        assertEquals(12, head.contentLength)
        assertNull(HttpRequestLimits.readHead(input(""), 1, never))
        assertEquals("a cut-short head still parses", "GET /", HttpRequestLimits.readHead(input("GET /"), 1, never)!!.requestLine)
        // Bare LF line ends work, and a non-numeric Content-Length reads as 0.
        assertEquals(0, HttpRequestLimits.readHead(input("GET /\nContent-Length: x\n\n"), 1, never)!!.contentLength)
    }

    @Test
    fun linesHeadersAndTimeAreCapped() {
        // A line of exactly 8 characters fits a limit of 8; 9 characters throw TooLarge.
        assertEquals("a".repeat(8), HttpRequestLimits.readLine(input("a".repeat(8) + "\n"), 8, 1, never))
        assertThrows(HttpRequestLimits.TooLarge::class.java) {
            HttpRequestLimits.readLine(input("a".repeat(9) + "\n"), 8, 1, never)
        }
        val many = "GET / HTTP/1.1\n" + (1..65).joinToString("") { "X-$it: v\n" } + "\n"
        assertThrows(HttpRequestLimits.TooLarge::class.java) { HttpRequestLimits.readHead(input(many), 1, never) }
        // 40 headers parse with 32 kept, while 65 throw, so a moderate excess is only trimmed but
        // too many lines reject the head.
        val kept = HttpRequestLimits.readHead(input("GET /\n" + (1..40).joinToString("") { "X-$it: v\n" } + "\n"), 1, never)!!
        assertEquals(32, kept.headers.size)
        var t = 0L
        assertThrows(HttpRequestLimits.TooLarge::class.java) {
            // The clock moves up by one per call, so with a limit of 5 the three-line head runs
            // out of time.
            HttpRequestLimits.readHead(input("GET / HTTP/1.1\nHost: x\n\n"), 5, { t++ })
        }
    }
}
