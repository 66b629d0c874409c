/*
 * Checks the pure playback rules. These are playlist index choice and resume freshness, swap
 * deferral and follower exit delay, the stream-health and stall watchdogs with backoff, WebView
 * retry and renderer recovery limits, preload staging and the single preload slot, the suspension
 * gate with its store, and small media helpers. Each assertion pins one branch using literal times
 * and flags, so every number can be traced through the arguments exactly as passed.
 */
package com.eltavo.player.player

import android.webkit.WebViewClient
import com.eltavo.player.util.RendererRecovery
import com.eltavo.player.util.WebViewRetryPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun playlistPositionSkipsUnplayableEntriesAndResumesOnlyWhenFresh() {
        val playable = setOf(1, 3)
        // Only 1 and 3 are playable. The next playable after 3 wraps round to 1.
        assertEquals(1, PlaylistSelection.firstPlayableIndex(4) { it in playable })
        assertEquals(3, PlaylistSelection.nextPlayableIndex(4, 1) { it in playable })
        assertEquals(1, PlaylistSelection.nextPlayableIndex(4, 3) { it in playable })
        // When only the starting entry is playable, it is still returned, after every other entry
        // has been tried.
        assertEquals("the entry itself comes last", 2, PlaylistSelection.nextPlayableIndex(4, 2) { it == 2 })
        // An out-of-range start of 5 in a list of 4 still yields 1.
        assertEquals(1, PlaylistSelection.playableFromIndex(4, 5) { it in playable })
        // With content on screen, the recheck moves past the current 1 to 3. With nothing shown,
        // it keeps 1.
        assertEquals(3, PlaylistSelection.recheckIndex(4, 1, hasContentOnScreen = true) { it in playable })
        assertEquals(1, PlaylistSelection.recheckIndex(4, 1, hasContentOnScreen = false) { it in playable })
        // Nothing is playable, so the stale-playable 2 is taken.
        assertEquals(2, PlaylistSelection.firstPlayableOrStale(4, { false }, { it == 2 }))
        assertEquals(-1, PlaylistSelection.nextPlayableIndex(0, 0) { true })
        assertEquals(PlaylistSelection.NonePlayable.KEEP_CURRENT, PlaylistSelection.whenNonePlayable(true))

        // Saved at 1,000 and checked at 91,000, the position is 90,000 ms old and still resumes.
        // One millisecond later it restarts at 0. An index past the end (3 of 3) or a clock before
        // the save time also gives 0.
        assertEquals(2, PlaybackResume.resumeIndex(2, 1_000, 91_000, 3))
        assertEquals(0, PlaybackResume.resumeIndex(2, 1_000, 91_001, 3))
        assertEquals(0, PlaybackResume.resumeIndex(3, 1_000, 2_000, 3))
        assertEquals(0, PlaybackResume.resumeIndex(2, 5_000, 4_000, 3))

        // The first call defers. Each call after it flips one input away from that case, and each
        // of those does not defer.
        assertTrue(PendingSwap.shouldDefer(true, false, true, "a", listOf("b"), outgoingCount = 2))
        assertFalse(PendingSwap.shouldDefer(true, false, true, "a", listOf("a", "b"), outgoingCount = 2))
        assertFalse(PendingSwap.shouldDefer(true, true, true, "a", listOf("b"), outgoingCount = 2))
        assertFalse(PendingSwap.shouldDefer(true, false, true, "a", listOf("b"), outgoingCount = 1))
        assertFalse(PendingSwap.shouldDefer(true, false, true, "a", listOf("b"), interruptChanged = true))

        // The delay is 10,000 minus 6,000 elapsed, 4,000. Past 10,000 it is 0, never negative. If
        // either flag is false, the result is null.
        assertEquals(4_000L, FollowerExit.resumeDelayMs(true, true, 10_000, 6_000))
        assertEquals(0L, FollowerExit.resumeDelayMs(true, true, 10_000, 12_000))
        assertNull(FollowerExit.resumeDelayMs(true, false, 10_000, 0))
        assertNull(FollowerExit.resumeDelayMs(false, true, 10_000, 0))
    }

    @Test
    fun watchdogRecoversOnceUntilReconnectedWithGrowingBackoff() {
        val recoveries = mutableListOf<Pair<Long, String>>()
        // The callback receives the backoff in ms and a reason string.
        val health = StreamHealth({ backoff, reason -> recoveries.add(backoff to reason) })
        val ready = PlaybackStall.STATE_READY
        assertFalse(health.observe(0, ready, true, 10, 0))
        assertFalse(health.observe(9_999, ready, true, 10, 0))
        // In READY state, the stall fires at exactly 10,000 ms without progress, not at 9,999.
        assertTrue(health.observe(10_000, ready, true, 10, 0))
        // An error right after the stall recovery adds nothing: one recovery is allowed until
        // reconnected().
        health.error(10_001)
        assertEquals(listOf(2_000L to "stall"), recoveries)
        health.reconnected()
        health.error(20_000)
        // After reconnecting, the error triggers with the backoff doubled to 4,000.
        assertEquals(4_000L to "error", recoveries.last())
        // reset() clears the stall timer but not the backoff, so the next recovery uses 8,000.
        health.reset()
        assertFalse("buffering waits longer", health.observe(30_000, PlaybackStall.STATE_BUFFERING, true, null, 5))
        assertFalse(health.observe(50_000, PlaybackStall.STATE_BUFFERING, true, null, 5))
        // While buffering, 20 s of no progress is not a stall but 30 s is.
        assertTrue(health.observe(60_000, PlaybackStall.STATE_BUFFERING, true, null, 5))
        assertEquals(8_000L to "stall", recoveries.last())

        val stall = PlaybackStall()
        stall.tick(0, ready, true, 1)
        // A paused tick clears the timer, so a tick at 20,001 starts timing afresh.
        assertFalse("paused clears", stall.tick(20_000, ready, false, 1))
        assertFalse(stall.tick(20_001, ready, true, 1))

        val backoff = FaultBackoff(healthyMs = 60_000)
        // The results fit a quiet gap measured from the end of the previous delay. 62,000 − (0 +
        // 2,000) = 60,000 does not exceed healthyMs, so the delay doubles. 132,001 − (64,000 +
        // 8,000) = 60,001 does, so it starts over.
        assertEquals(listOf(2_000L, 4_000L, 8_000L), listOf(0L, 62_000L, 64_000L).map { backoff.next(it) })
        assertEquals("a quiet stretch starts over", 2_000L, backoff.next(64_000 + 68_001))
        // Attempt 9 is capped at 30,000 ms.
        assertEquals(30_000L, WebViewRetryPolicy.delayMsFor(9))
        assertTrue(WebViewRetryPolicy.shouldRetryError(WebViewClient.ERROR_TIMEOUT))
        assertFalse(WebViewRetryPolicy.shouldRetryError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE))
        // A leading space and mixed case still mark a javascript: URL as not retryable.
        assertFalse(WebViewRetryPolicy.isRetryableUrl(" JavaScript:alert(1)"))
        assertTrue(WebViewRetryPolicy.shouldRetryHttp(429))
        assertFalse(WebViewRetryPolicy.shouldRetryHttp(404))

        val fault = PlaybackFault(replayCooldownMs = 5_000)
        // The first flag false advances. The first replay is allowed, and a second within the
        // 5,000 ms cooldown holds. With the middle argument 2, the same 4,999 ms replays again.
        assertEquals(PlaybackFault.Recovery.ADVANCE, fault.recovery(false, 1, 0))
        assertEquals(PlaybackFault.Recovery.REPLAY_CURRENT, fault.recovery(true, 1, 0))
        assertEquals(PlaybackFault.Recovery.HOLD, fault.recovery(true, 1, 4_999))
        assertEquals(PlaybackFault.Recovery.REPLAY_CURRENT, fault.recovery(true, 2, 4_999))

        var now = 0L
        val recovery = RendererRecovery(maxPerWindow = 2, windowMs = 1_000, now = { now })
        // Two recoveries are allowed per key per window, and keys count separately. At 1,000 ms
        // the window has rolled over.
        assertTrue(recovery.allow("zone"))
        assertTrue(recovery.allow("zone"))
        assertFalse(recovery.allow("zone"))
        assertTrue(recovery.allow("other"))
        now = 1_000
        assertTrue(recovery.allow("zone"))
    }

    @Test
    fun preloadModeAndSlot() {
        assertEquals(PreloadPolicy.Stage.OFF, PreloadPolicy.effective(PreloadPolicy.parse("ALL")))
        // Offline state yields no policy.
        assertNull(PreloadPolicy.fromPayload(JSONObject().put("preload_mode", "all"), offlineState = true))
        val all = PreloadPolicy.fromPayload(JSONObject().put("preload_mode", "all"), false)!!
        assertTrue(PreloadPolicy.warmsVideo(all))
        assertTrue(PreloadPolicy.warmsImages(PreloadPolicy.Stage.IMAGES))
        assertFalse(PreloadPolicy.warmsVideo(PreloadPolicy.Stage.IMAGES))
        assertEquals("off", PreloadPolicy.wire(PreloadPolicy.Stage.STANDARD))
        // A bundle needs at least BUNDLE_MIN_AVAIL_BYTES free. With the second flag true, even
        // Long.MAX_VALUE free bytes is refused.
        assertTrue(PreloadPolicy.buildsBundleAhead(all, false, false, PreloadPolicy.BUNDLE_MIN_AVAIL_BYTES))
        assertFalse(PreloadPolicy.buildsBundleAhead(all, false, false, PreloadPolicy.BUNDLE_MIN_AVAIL_BYTES - 1))
        assertFalse(PreloadPolicy.buildsBundleAhead(all, true, false, Long.MAX_VALUE))

        val slot = PreloadSlot()
        slot.park("a")
        // Claiming a different key finds nothing warm. Claiming the parked key with prepare
        // consumes the parked entry, so the next claim is cold.
        assertEquals(PreloadSlot.Claim.COLD, slot.claim("b", false))
        assertEquals(PreloadSlot.Claim.WARM_NEEDS_PREPARE, slot.claim("a", true))
        assertEquals(PreloadSlot.Claim.COLD, slot.claim("a", false))
        slot.park("a")
        assertEquals(PreloadSlot.Claim.WARM, slot.claim("a", false))
        slot.park("a")
        // fail() drops whatever is parked.
        slot.fail()
        assertFalse(slot.isParked("a"))
    }

    /**
     * Counts every write, so the test can tell whether the gate rewrote an unchanged state.
     */
    private class MemoryStore : SuspendGate.Store {
        var writes = 0
        override var suspended = false
            set(v) { field = v; writes++ }
        override var suspendedMessage = ""
            set(v) { field = v; writes++ }
    }

    @Test
    fun suspensionEntersStaysAndExits() {
        val store = MemoryStore()
        val gate = SuspendGate(store)
        assertEquals(SuspendGate.Transition.NONE, gate.onPayload(JSONObject()))
        assertEquals(SuspendGate.Transition.ENTER, gate.onPayload(JSONObject().put("suspended", true).put("message", "Paused")))
        assertFalse(gate.mayPlay())
        // The card shows the message, then DEFAULT_DETAIL on the next line.
        assertEquals("Paused\n" + SuspendGate.DEFAULT_DETAIL, gate.cardText)
        val writes = store.writes
        assertEquals(SuspendGate.Transition.STAY, gate.onPayload(JSONObject().put("suspended", true).put("message", "Paused")))
        assertEquals("no writes for the same payload", writes, store.writes)
        // The string "yes" is not true, so this payload exits suspension.
        assertEquals(SuspendGate.Transition.EXIT, gate.onPayload(JSONObject().put("suspended", "yes")))
        assertTrue(gate.mayPlay())
        assertEquals(SuspendGate.DEFAULT_CARD, gate.cardText)
        // A suspended payload with a null message shows DEFAULT_CARD.
        gate.onPayload(JSONObject().put("suspended", true).put("message", JSONObject.NULL))
        assertEquals(SuspendGate.DEFAULT_CARD, gate.cardText)
        gate.clear()
        assertFalse(gate.isSuspended())
    }

    @Test
    fun mediaRules() {
        assertFalse(EffectiveMute.of(false, false, false, false))
        assertTrue(EffectiveMute.of(false, false, false, true))
        assertTrue(Hold.isHold(Hold.MIME))
        // Hold.MIME is matched case-sensitively.
        assertFalse(Hold.isHold(Hold.MIME.uppercase()))
        assertEquals(Hold.Mode.FREEZE, Hold.mode("hold://freeze"))
        assertEquals(Hold.Mode.BLANK, Hold.mode(null))
        // Images and holds end on a timer. A video ends on a timer only when the flag is true.
        assertTrue(ItemTiming.endsOnTimer("image/png", false))
        assertTrue(ItemTiming.endsOnTimer(Hold.MIME, false))
        assertTrue(ItemTiming.endsOnTimer("video/mp4", true))
        assertFalse(ItemTiming.endsOnTimer("video/mp4", false))
        assertTrue(MediaKind.playsAsClip("audio/mpeg"))
        assertFalse(MediaKind.isAudio(null))
        // Only the last extension is stripped, whatever its case.
        assertEquals("song.v2", MediaKind.audioTitle("song.v2.MP3"))
        assertTrue(NativeVideoPlane.eligible(true, true, false, -360f, 720f, false, false))
        assertFalse(NativeVideoPlane.eligible(true, true, false, 90f, 0f, false, false))
        assertFalse(NativeVideoPlane.eligible(true, true, false, 0f, 0f, true, false))

        val frame = FramePresentationState()
        assertFalse(frame.markPresented())
        // Marking before any mount returns false. The first mount is PREPARING until a frame is
        // marked.
        frame.beginMount()
        assertEquals(FramePresentationState.State.PREPARING, frame.state)
        assertTrue(frame.markPresented())
        // A second mount with content already up holds the old frame instead of blanking.
        frame.beginMount()
        assertEquals("the old frame stays up", FramePresentationState.State.HOLDING, frame.state)
        frame.clear()
        assertFalse(frame.hasContentOnScreen)
    }
}
