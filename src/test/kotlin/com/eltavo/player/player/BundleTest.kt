/*
 * Tests the bundle handover. BundleAhead stages one page built by a callback, serves it once
 * through request interception and then answers not found. SpareBundleState matches a spare page
 * being drawn with the request to show it, in either order. BundleSkip guards skips per pass,
 * binds mount tokens to a mount, injects its bridge script at the page's head and cleans skip
 * reasons.
 */
package com.eltavo.player.player

import com.eltavo.player.testing.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleTest {
    @Test
    fun stagedBundleIsServedOnceThenNotFound() {
        // Staging alone does not count as served; only the first GET to the bundle URL marks it.
        BundleAhead.prepare("item1") { "<p>bundle</p>".toByteArray() }
        assertFalse(BundleAhead.served("item1"))
        val first = BundleAhead.serve(request(BundleAhead.url("item1")))!!
        assertEquals(200, first.statusCode)
        assertEquals("<p>bundle</p>", first.data.readBytes().decodeToString())
        assertTrue(BundleAhead.served("item1"))
        // A second request gets 404, while another host or a POST gets null so the request goes
        // on; clear then forgets what was served.
        assertEquals(404, BundleAhead.serve(request(BundleAhead.url("item1")))!!.statusCode)
        assertNull("other hosts pass through", BundleAhead.serve(request("https://example.com/item1")))
        assertNull(BundleAhead.serve(request(BundleAhead.url("item1"), method = "POST")))
        BundleAhead.clear()
        assertFalse(BundleAhead.served("item1"))
    }

    @Test
    fun replacedFailedOrNullBuildsAnswerNotFound() {
        BundleAhead.prepare("a") { "a".toByteArray() }
        BundleAhead.prepare("b") { null }
        // Staging b replaced a, so a answers 404; b's builder gave null, which also answers 404.
        assertEquals(404, BundleAhead.serve(request(BundleAhead.url("a")))!!.statusCode)
        assertEquals(404, BundleAhead.serve(request(BundleAhead.url("b")))!!.statusCode)
        BundleAhead.prepare("c") { throw IllegalStateException("build failed") }
        // A builder that throws leaves no answer and nothing served.
        assertNull(BundleAhead.answer("c"))
        assertFalse(BundleAhead.served("c"))
        // The tag counts in any case, but the word videos in text does not.
        assertTrue(BundleAhead.holdsMedia("<VIDEO src=x>"))
        assertFalse(BundleAhead.holdsMedia("<p>videos</p>"))
        assertTrue(BundleAhead.stub("c").contains(BundleAhead.url("c")))
    }

    @Test
    fun spareHandoverWorksInEitherOrder() {
        val spare = SpareBundleState()
        spare.build("t1", "k1")
        // Nothing is drawn yet, so the show request is held.
        assertFalse(spare.requestShow())
        assertTrue("drawn after the request", spare.onDrawn("t1"))
        spare.build("t2", "k2")
        // t1 belongs to the replaced build and is ignored; t2 is drawn, but no show request is
        // pending yet.
        assertFalse(spare.onDrawn("t1"))
        assertFalse(spare.onDrawn("t2"))
        assertTrue("drawn before the request", spare.requestShow())
        // Only the first skip reason while hidden is kept, and reveal hands it out once.
        assertTrue(spare.onSkipWhileHidden("t2", "first"))
        spare.onSkipWhileHidden("t2", "second")
        assertEquals(SpareBundleState.Revealed("t2", true, "first"), spare.reveal())
        // A second reveal finds nothing left.
        assertEquals(SpareBundleState.Revealed(null, false, null), spare.reveal())
        assertFalse(spare.isFor(null))
    }

    @Test
    fun skipIsGuardedPerPassAndTheBridgeIsInjectedAtTheHead() {
        val guard = BundleSkip.Guard(minRunMs = 1000)
        // Sync-driven pages and pages that cannot advance get their own answers before any skip is
        // counted.
        assertEquals("sync", guard.decide("k", canAdvance = true, syncDriven = true))
        assertEquals("alone", guard.decide("k", canAdvance = false, syncDriven = false))
        assertEquals("skip", guard.decide("k", true, false))
        // A second skip for k in the same pass is a repeat.
        assertEquals("repeat", guard.decide("k", true, false))
        guard.ended(999)
        // A run of 999 ms is shorter than minRunMs and does not end the pass; a run of 1000 ms
        // does.
        assertEquals("repeat", guard.decide("k", true, false))
        guard.ended(1000)
        assertEquals("skip", guard.decide("k", true, false))

        val tokens = BundleSkip.MountToken(newToken = { "tok1" })
        // Before any mount, no token is accepted, whatever the mount value.
        assertFalse(tokens.accepts("tok1", Long.MIN_VALUE))
        val t = tokens.mount(7)
        assertTrue(tokens.accepts(t, 7))
        // The token holds only for the mount it was issued for.
        assertFalse(tokens.accepts(t, 8))

        val page = BundleSkip.inject("<html><HEAD lang=x><title>t</title>", "tok1")
        // The script goes right after the head tag, matched in any case and with attributes; with
        // no head, it goes first.
        assertTrue(page.startsWith("<html><HEAD lang=x><script>"))
        assertTrue(BundleSkip.inject("<p>x</p>", "tok1").startsWith("<script>"))
        // A token containing a quote is refused outright.
        assertThrows(IllegalArgumentException::class.java) { BundleSkip.bridgeScript("bad'token") }
        // The leading no-break space and the trailing byte-order mark go, the control character
        // becomes a space, and the run of spaces and newline collapses to one space.
        assertEquals("navi gate now", BundleSkip.sanitizeReason("\u00a0navi\u009bgate \n now\ufeff"))
        // The first 128 UTF-16 units read as 64 code points, so the cut keeps surrogate pairs
        // whole.
        assertEquals(64, BundleSkip.sanitizeReason("😀".repeat(70))!!.codePointCount(0, 128))
        // Text made only of spaces and a line separator gives null.
        assertNull(BundleSkip.sanitizeReason(" \u2028 "))
        assertTrue(BundleSkip.isSkipMessage(JSONObject().put("type", BundleSkip.MESSAGE_TYPE)))
        // Only a JSON object whose type matches counts, not the bare type string.
        assertFalse(BundleSkip.isSkipMessage(BundleSkip.MESSAGE_TYPE))
    }
}
