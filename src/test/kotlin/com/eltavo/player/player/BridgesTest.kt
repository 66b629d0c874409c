/*
 * Tests the objects a page's JavaScript calls. Each call arrives on a plain thread and its effect
 * is posted to the main looper, so nothing is seen until that looper is idled. Besides delivery,
 * the tests check the play-to-end rules, the YouTube end hook run in Rhino, the chime gate and
 * volume, and the chime's generated PCM. PcmAudioTrack counts the chime's writes in place of
 * native code.
 */
package com.eltavo.player.player

import android.media.AudioTrack
import android.os.Looper
import com.eltavo.player.util.YoutubeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The page's JavaScript calls arrive on another thread and are delivered on the main looper. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PcmAudioTrack::class])
class BridgesTest {
    /**
     * Runs the call on a new thread and joins it, so the call has returned before the test goes
     * on, while anything it posted waits on the main looper.
     */
    private fun fromJsThread(call: () -> Unit) = Thread(call).apply { start(); join() }

    @Test
    fun youtubeEndIsDeliveredOnTheMainLooper() {
        val ended = mutableListOf<Pair<String, Boolean>>()
        // Records each id together with whether it arrived on the main looper.
        val bridge = YoutubeBridge { ended.add(it to (Looper.myLooper() == Looper.getMainLooper())) }
        fromJsThread { bridge.onEnded("gen-7") }
        assertTrue(ended.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("gen-7" to true), ended)
    }

    @Test
    fun playToEndRules() {
        assertTrue(PlayToEnd.applies("video/youtube", flag = true, synced = false, playableCount = 2))
        // A synced item, or a single playable item, does not play to the end.
        assertFalse(PlayToEnd.applies("video/youtube", true, synced = true, playableCount = 2))
        assertFalse(PlayToEnd.applies("video/youtube", true, false, playableCount = 1))
        assertEquals(30_000, PlayToEnd.waitMs(10_000))
        // Both values fit the remaining time plus 3 000 ms, with 3 000 as the floor: 120 500 − 50
        // 000 + 3 000 = 73 500, while 10 000 − 60 000 is below zero and gives 3 000.
        assertEquals(73_500L, PlayToEnd.safetyMs(120.5, 50_000))
        assertEquals(3_000L, PlayToEnd.safetyMs(10.0, 60_000))
        assertNull(PlayToEnd.safetyMs(Double.NaN, 0))
        // An end reported at 2 999 ms does not count.
        assertFalse(PlayToEnd.endedCounts(2_999))
        assertEquals("", PlayToEnd.bridgeScript(null))
        val ended = mutableListOf<String>()
        Context.enter().use { cx ->
            val scope = cx.initStandardObjects()
            // window is the scope itself, and the bridge object sits on it under PlayToEnd.BRIDGE
            // as the page would see it.
            ScriptableObject.putProperty(scope, "window", scope)
            ScriptableObject.putProperty(scope, PlayToEnd.BRIDGE, Context.javaToJS(YoutubeBridge { ended.add(it) }, scope))
            val hook = PlayToEnd.bridgeScript(5).substringAfter("<script>").substringBefore("</script>")
            // A stub YT.Player keeps the events it is given; calling the ready hook and then
            // onStateChange with data 0, YouTube's ended state, makes the hook call the bridge.
            cx.evaluateString(scope, "var YT={Player:function(id,o){YT.events=o.events}};$hook;" +
                "onYouTubeIframeAPIReady();YT.events.onStateChange({data:0})", "yt", 1, null)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge receives the number given to bridgeScript, as the string 5.
        assertEquals(listOf("5"), ended)
        assertEquals("&loop=1&playlist=abc", PlayToEnd.loopParams("abc", false))
    }

    @Test
    fun chimePlaysOnceWithinTheGap() {
        var now = 0L
        // The gate reads time from now, so the test moves time by assignment.
        val gate = QueueChime.Gate(gapMs = 3_000, clock = { now })
        var allowed = true
        val bridge = QueueChimeBridge("queue", { allowed }, gate)
        // written is one shared list in the shadow's companion and is cleared so counts start at
        // zero.
        val written = PcmAudioTrack.written.apply { clear() }
        run {
            fromJsThread { bridge.chime("0.6") }
            shadowOf(Looper.getMainLooper()).idle()
            // The first chime, at volume 0.6, is written once, with as many samples as synth makes
            // for 0.6.
            assertEquals(listOf(QueueChime.synth(0.6f).size), written)
            val main = shadowOf(Looper.getMainLooper())
            // 2 999 ms after the first chime is still inside the 3 000 ms gap.
            now = 2_999
            fromJsThread { bridge.chime("1") }
            main.idle()
            allowed = false
            // Past the gap, but allowed is now false.
            now = 10_000
            fromJsThread { bridge.chime("1") }
            main.idle()
            allowed = true
            // Allowed and past the gap, but volume 0 is silent.
            fromJsThread { bridge.chime("0") }
            main.idle()
            assertEquals("refused inside the gap, when not allowed and when silent", 1, written.size)
            assertTrue("a silent request keeps the slot", gate.admit())
        }
    }

    @Test
    fun chimeSoundRules() {
        // NaN falls back to the default volume, spaces are trimmed, and anything above 1 is capped
        // at 1.
        assertEquals(QueueChime.DEFAULT_VOLUME, QueueChime.volume("NaN"))
        assertEquals(0.6f, QueueChime.volume(" 0.6 "))
        assertEquals(1f, QueueChime.volume("7"))
        val pcm = QueueChime.synth(1f)
        // Full volume gives 41 013 samples peaking between 8 000 and Short.MAX_VALUE, and zero
        // volume gives all zeros.
        assertEquals(41013, pcm.size)
        assertTrue(pcm.maxOf { it.toInt() } in 8_000..Short.MAX_VALUE.toInt())
        assertTrue(QueueChime.synth(0f).all { it.toInt() == 0 })
        // The path must end at the render segment, and a query may follow; a longer segment such
        // as renderer does not count.
        assertTrue(QueueChime.isWidgetPage("https://h/api/widgets/w1/render?x=1"))
        assertFalse(QueueChime.isWidgetPage("https://h/api/widgets/w1/renderer"))
    }
}

/** Robolectric's AudioTrack, taking the 16-bit PCM writes its own shadow leaves to native code. */
@Implements(AudioTrack::class)
class PcmAudioTrack : ShadowAudioTrack() {
    /**
     * Stands in for the native write: records how many samples were passed and reports them all as
     * written.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written.add(size)
        return size
    }

    companion object {
        /**
         * One list for every track and test, so a test clears it before use.
         */
        val written = mutableListOf<Int>()
    }
}
