/*
 * Runs the screen-share controller end to end against a loopback signalling server, checking the
 * sessions it opens, the states it reports, the audio it routes and the ducking it asks for. The
 * bus listener set in init records start, track and end events and attaches each incoming video
 * track to a ShareVideoView whose frame sizes are collected. The work finishes on other threads
 * and posts back to the main looper, so each step waits through await, which idles that looper
 * until a condition holds. Per-session audio is read by reflection from the controller's private
 * sessions map.
 */
package com.eltavo.player.remote

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.os.Looper
import displayserver.SignallingServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/** Screen share end to end, on the stand-ins for the WebRTC engine and the display server. */
@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The token must match the one the controller's config lambda returns, or the server closes
     * the socket with 4001 at auth.
     */
    private val server = SignallingServer(deviceToken = "tok")
    /**
     * Each value given to the duck callback, in order: true on each share start, and false once no
     * share is left.
     */
    private val ducks = mutableListOf<Boolean>()
    private val events = mutableListOf<String>()
    private val frameSizes = mutableListOf<Pair<Int, Int>>()
    private val tiles = FrameLayout(context).also {
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it)
    }
    private val controller = ScreenShareController(context, { Triple(server.url, "dev 1", "tok") }, { ducks.add(it) })

    init {
        // ScreenShareBus.listener is process-wide, so close() sets it back to null after the
        // controller stops.
        ScreenShareBus.listener = object : ScreenShareBus.Listener {
            override fun onShareStart(start: ScreenShareProtocol.Start) { events.add("start ${start.sessionId}") }
            override fun onShareTrack(sessionId: String, track: VideoTrack, egl: EglBase.Context) {
                events.add("track $sessionId")
                val view = ShareVideoView(context)
                view.onFrameSize = { w, h -> frameSizes.add(w to h) }
                view.init(egl)
                tiles.addView(view)
                track.addSink(view)
            }
            override fun onShareEnd(sessionId: String) { events.add("end $sessionId") }
            override fun onCode(code: ScreenShareProtocol.Code?) {}
            override fun onLayout(layout: ScreenShareProtocol.Layout) {}
        }
    }

    @After
    fun close() {
        // Shutting down and waiting for isActive to clear lets the end events land before the
        // listener is removed and the server closed.
        controller.shutdown("test_over")
        await { !controller.isActive }
        ScreenShareBus.listener = null
        server.close()
    }

    /** Runs the main looper until [done] holds, as the app's main thread would. */
    private fun await(seconds: Long = 10, done: () -> Boolean) {
        // The deadline uses wall-clock time because the socket and WebRTC threads run in real
        // time; the sleep gives them time between looper idles.
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out; states ${events}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun start(id: String) = controller.onStart(JSONObject().put("session_id", id).put("shared_by", "Ann")
        .put("ice_servers", JSONArray().put(JSONObject().put("urls", "stun:127.0.0.1:3478"))))

    @Suppress("UNCHECKED_CAST")
    private fun audioOf(id: String): Boolean? {
        // Returns null while the session or its audio track doesn't exist yet, which is why the
        // second share's wait also checks audioOf.
        val sessions = ScreenShareController::class.java.getDeclaredField("sessions").apply { isAccessible = true }
            .get(controller) as ScreenShareSessions<ScreenShareReceiver>
        return sessions.get(id)?.audioTrack?.enabled()
    }

    @Test
    fun twoSharesPlayAndTheLayoutPicksTheSound() {
        start("s1")
        await { "playing" in server.statesOf("s1") }
        assertEquals(listOf("connected", "playing"), server.statesOf("s1"))
        start("s2")
        await { "playing" in server.statesOf("s2") && audioOf("s2") != null && "track s2" in events }
        assertTrue(controller.isActive)
        assertEquals(listOf(true, true), ducks)
        assertTrue(events.containsAll(listOf("start s1", "track s1", "start s2", "track s2")))
        await { frameSizes.size == 2 }
        // 1920x1080 comes from the framesize line the server adds to each video section of its
        // answer.
        assertEquals(listOf(1920 to 1080, 1920 to 1080), frameSizes)
        assertEquals("the newest share has the sound", false to true, audioOf("s1") to audioOf("s2"))

        controller.onLayout(JSONObject().put("count", 2).put("audio", "s1"))
        await { audioOf("s1") == true }
        assertEquals(false, audioOf("s2"))
        assertEquals("s1", ScreenShareBus.layout.audio)
        controller.onCode(JSONObject().put("code", "ABC123").put("url", "https://d/share"))
        await { ScreenShareBus.code?.shownUrl == "d/share" }
    }

    @Test
    fun stopsEndOneShareOrAllAndUnduck() {
        start("s1")
        start("s2")
        await { "playing" in server.statesOf("s1") && "playing" in server.statesOf("s2") }

        // Stopping by session_id ends only s1; s2 keeps running, the controller stays active and
        // no false reaches the duck callback.
        controller.onStop(JSONObject().put("session_id", "s1"))
        await { "end s1" in events && "disconnected" in server.statesOf("s1") }
        assertFalse("disconnected" in server.statesOf("s2"))
        assertTrue(controller.isActive)
        assertEquals(listOf(true, true), ducks)

        start("s3")
        await { "playing" in server.statesOf("s3") }
        // A null stop ends every remaining share, and only then does the duck callback get false.
        controller.onStop(null)
        await { !controller.isActive && "disconnected" in server.statesOf("s2") && "disconnected" in server.statesOf("s3") }
        assertEquals(false, ducks.last())
    }

    @Test
    fun theServerEndsAShareAndBadStartsChangeNothing() {
        // An id with a space and punctuation, and a null payload, are both ignored: nothing starts
        // and nothing ducks.
        controller.onStart(JSONObject().put("session_id", "bad id!"))
        controller.onStart(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.isActive)
        assertTrue(ducks.isEmpty())

        start("s1")
        await { "playing" in server.statesOf("s1") }
        server.end("s1", "host_left")
        await { !controller.isActive }
        assertEquals(listOf(true, false), ducks)

        start("s2")
        await { "playing" in server.statesOf("s2") }
        // A socket closed with 4001 and no ended message must still end the share within 3 s.
        server.closeSocket("s2", 4001, "unauthorized")
        await(seconds = 3) { "end s2" in events && !controller.isActive }
        assertEquals(listOf(true, false, true, false), ducks)
    }

    @Test
    fun talkVideoIsHandedToItsListenerAndAThrowingOneIsContained() {
        val egl = EglBase.create()
        val got = mutableListOf<EglBase.Context?>()
        TalkVideoBus.listener = { _, context -> got.add(context) }
        TalkVideoBus.publish(null, egl.eglBaseContext)
        assertEquals(listOf(egl.eglBaseContext), got)
        // publish must contain the listener's exception, or the test would fail on this call.
        TalkVideoBus.listener = { _, _ -> error("renderer gone") }
        TalkVideoBus.publish(null, null)
        TalkVideoBus.listener = null
    }

    @Test
    fun iceServersComeFromTheirUrls() {
        // The 5 in the urls array is skipped, the entry with no urls gives no server, and a single
        // string counts as a one-item list.
        val servers = AudioTalker.parseIceServers(JSONArray()
            .put(JSONObject().put("urls", JSONArray().put("turn:a").put(5).put("turn:b")).put("username", "u").put("credential", "c"))
            .put(JSONObject().put("username", "no-urls"))
            .put(JSONObject().put("urls", "stun:c")))
        assertEquals(listOf(listOf("turn:a", "turn:b"), listOf("stun:c")), servers.map { it.urls })
        assertEquals("u" to "c", servers[0].username to servers[0].password)
    }
}
