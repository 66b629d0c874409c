/*
 * Covers zone transitions under Robolectric with native graphics, so bitmaps are really drawn and
 * their pixels can be read. ZoneTransitionPolicy picks a transition mode and classifies targets.
 * ZoneTransitionBook hands out per-zone GL and view slots as tickets. The fit helpers place a
 * red-over-blue source into target bitmaps. ZoneRenderPlan signs zone items so unchanged zones are
 * not re-rendered, and AudioCard draws a placeholder card.
 */
package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransitionsTest {
    /** 100x50: top half red, bottom half blue. */
    private fun source(): Bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply {
        for (y in 0 until 50) for (x in 0 until 100) setPixel(x, y, if (y < 25) Color.RED else Color.BLUE)
    }

    /**
     * Forces full alpha so pixels compare equal to the opaque Color constants.
     */
    private fun Bitmap.at(x: Int, y: Int): Int = getPixel(x, y) or 0xFF000000.toInt()

    @Test
    fun routingPicksShaderCrossfadeOrCut() {
        val spec = TransitionSpec(listOf("wipe"))
        // The defaults allow everything, so each assertion flips one input from the SHADER case.
        fun decide(from: ZoneFace = ZoneFace.IMAGE, to: ZoneTarget = ZoneTarget.VIDEO_FILE, gl: Boolean = true,
                   glSlot: Boolean = true, viewSlot: Boolean = true, shader: Boolean = true, s: TransitionSpec? = spec) =
            ZoneTransitionPolicy.decide(s, 0, 1, from, to, gl, glSlot, viewSlot, shader)
        // The fallback order is SHADER, then GL_CROSSFADE without a shader, then VIEW_CROSSFADE
        // without a GL slot, then CUT when no slot is free.
        assertEquals(ZoneTxMode.SHADER, decide())
        assertEquals(ZoneTxMode.GL_CROSSFADE, decide(shader = false))
        assertEquals(ZoneTxMode.VIEW_CROSSFADE, decide(glSlot = false))
        assertEquals(ZoneTxMode.CUT, decide(glSlot = false, viewSlot = false))
        assertEquals(ZoneTxMode.CUT, decide(from = ZoneFace.NONE))
        assertEquals(ZoneTxMode.CUT, decide(to = ZoneTarget.LIVE))
        assertEquals(ZoneTxMode.CUT, decide(s = TransitionSpec(emptyList())))
        // Moving from index 1 to index 1 is not a change, so it cuts.
        assertEquals(ZoneTxMode.CUT, ZoneTransitionPolicy.decide(spec, 1, 1, ZoneFace.IMAGE, ZoneTarget.IMAGE, true, true, true, true))

        assertEquals(ZoneTarget.LIVE, ZoneTransitionPolicy.targetKind(LiveInput.MIME, null, null, false))
        // A hold with a second argument is WEB. A video with an empty URL is VIDEO_FILE, and one
        // with a URL is VIDEO_STREAM. Audio has no transition target.
        assertEquals(ZoneTarget.WEB, ZoneTransitionPolicy.targetKind(Hold.MIME, "clock", null, false))
        assertEquals(ZoneTarget.HOLD, ZoneTransitionPolicy.targetKind(Hold.MIME, null, null, false))
        assertEquals(ZoneTarget.VIDEO_FILE, ZoneTransitionPolicy.targetKind("video/mp4", null, "", true))
        assertEquals(ZoneTarget.VIDEO_STREAM, ZoneTransitionPolicy.targetKind("video/mp4", null, "https://x", true))
        assertEquals(ZoneTarget.NONE, ZoneTransitionPolicy.targetKind("audio/mpeg", null, null, true))
        // A blank fit takes the given fallback. "stretch" with no fallback becomes cover.
        assertEquals("contain", ZoneTransitionPolicy.imageFit("", "contain"))
        assertEquals("cover", ZoneTransitionPolicy.imageFit("stretch", null))
        assertEquals(5_000, ZoneTransitionPolicy.dwellAfterTransition(10_000, 1_000, 9_000))
        assertEquals(8_000, ZoneTransitionPolicy.dwellAfterTransition(10_000, 1_000, 3_000))
        // A memory figure of 2 GiB allows 2 concurrent GL transitions, while 0 allows 4.
        assertEquals(2, ZoneTransitionPolicy.maxConcurrentGl(false, 2L shl 30))
        assertEquals(4, ZoneTransitionPolicy.maxConcurrentGl(false, 0))
    }

    @Test
    fun slotsAreHeldPerZoneAndStaleTicketsFail() {
        // The book has one GL slot and one view-fade slot.
        val book = ZoneTransitionBook(maxGl = 1, maxViewFades = 1)
        val (a, none) = book.acquire("A", 1, gl = true)!!
        assertNull(none)
        // A holds the only GL slot, so B is refused.
        assertNull(book.acquire("B", 1, gl = true))
        // Re-acquiring for zone A returns the old ticket as replaced and frees the GL slot,
        // because the new ticket is not GL.
        val (a2, replaced) = book.acquire("A", 2, gl = false)!!
        assertTrue(replaced === a)
        assertEquals(0, book.glActive)
        assertFalse(book.isLive(a, 1))
        // The replaced ticket is dead: release returns false, and isLive fails for it. a2 is live
        // only for generation 2.
        assertFalse(book.release(a))
        assertTrue(book.isLive(a2, 2))
        assertFalse(book.isLive(a2, null))
        assertTrue(book.acquire("B", 1, gl = true) != null)
        // cancelAll returns both live tickets, after which releasing a2 returns false.
        assertEquals(2, book.cancelAll().size)
        assertFalse(book.release(a2))
    }

    @Test
    fun facesLandWhereTheirFitPutsThem() {
        assertEquals(960 to 540, ZoneTransitionFit.textureSize(1920, 1080))
        // The width is halved but capped at 960, and the height is kept at least 1.
        assertEquals(960 to 1, ZoneTransitionFit.textureSize(3000, 1))
        // Cover scales 100x50 by 2 to 200x100 in a 100x100 box, giving left −50, top 0, right 150,
        // bottom 100.
        assertArrayEquals(floatArrayOf(-50f, 0f, 150f, 100f), ZoneTransitionFit.destRect(100, 50, 100, 100, null), 0f)

        // Cover fills the box, so red is above blue with no bars.
        val cover = fitZoneTransitionBitmap(source(), 100, 100, "cover", flipForGl = false)
        assertEquals(Color.RED, cover.at(50, 10))
        assertEquals(Color.BLUE, cover.at(50, 90))
        // Contain leaves black bars above and below the centred band from y 25 to 75. flipForGl
        // turns it upside down, putting blue above red.
        val flipped = fitZoneTransitionBitmap(source(), 100, 100, "contain", flipForGl = true)
        assertEquals(Color.BLACK, flipped.at(50, 10))
        assertEquals(Color.BLUE, flipped.at(50, 30))
        assertEquals(Color.RED, flipped.at(50, 70))

        // Contain in 200x200 gives a 200x100 band from y 50 to 150, also flipped.
        val full = fitTransitionBitmap(source(), 200, 200)
        assertEquals(Color.BLACK, full.at(100, 25))
        assertEquals("drawn flipped for GL", Color.BLUE, full.at(100, 75))
        assertEquals(Color.RED, full.at(100, 125))
        // The turned source fills 50x100 centred in the 100x50 target, red on its right and blue
        // on its left.
        val turned = fitTransitionBitmapRotated(source(), 100, 50, 50, 100, 90f)
        assertEquals("a clockwise quarter turn puts the top on the right", Color.RED, turned.at(37, 50))
        assertEquals(Color.BLUE, turned.at(12, 50))

        // Crop uses the larger of 1920/1000 and 1080/500, 2.16, on both axes. Cover with true
        // stretches per axis. A null fit uses the smaller, 1.92.
        assertEquals(2.16f to 2.16f, FullScreenFit.scales(1000f, 500f, 1920f, 1080f, FullScreenFit.effective("crop", false)))
        assertEquals(1.92f to 2.16f, FullScreenFit.scales(1000f, 500f, 1920f, 1080f, FullScreenFit.effective("cover", true)))
        assertEquals(1.92f to 1.92f, FullScreenFit.scales(1000f, 500f, 1920f, 1080f, FullScreenFit.normalize(null)))
    }

    @Test
    fun zonesRerenderOnlyWhenTheirItemsChange() {
        val item = JSONObject().put("content_id", "c1").put("zone_id", "z").put("mime_type", "video/rtsp")
            .put("remote_url", "rtsp://cam/1")
        val sig = ZoneRenderPlan.zoneSig(listOf(item))
        // A copy signs the same. A new remote_url or added schedules change the signature.
        assertEquals(sig, ZoneRenderPlan.zoneSig(listOf(JSONObject(item.toString()))))
        assertNotEquals(sig, ZoneRenderPlan.zoneSig(listOf(JSONObject(item.toString()).put("remote_url", "rtsp://cam/2"))))
        assertNotEquals(sig, ZoneRenderPlan.zoneSig(listOf(JSONObject(item.toString()).put("schedules", JSONArray().put(1)))))
        assertFalse(ZoneRenderPlan.needsRender(mapOf("z" to sig), "z", sig))
        assertTrue(ZoneRenderPlan.needsRender(mapOf("z" to sig), "y", sig))
        // Only zones in the old map but not in the new one are cleared.
        assertEquals(setOf("old"), ZoneRenderPlan.zonesToClear(mapOf("z" to "", "old" to ""), mapOf("z" to "")))
    }

    @Test
    fun audioCardDrawsANoteAndItsTitle() {
        val card = AudioCard.render(3840, 2160, "Morning mix")
        // A 3840x2160 request draws at one third, 1280x720, on a 0x111111 background.
        assertEquals(1280 to 720, card.width to card.height)
        assertEquals(Color.rgb(0x11, 0x11, 0x11), card.at(0, 0))
        // Counts pixels whose red channel is above 150 in rows y0 up to y1.
        fun light(b: Bitmap, y0: Int, y1: Int) = (y0 until y1).sumOf { y -> (0 until b.width).count { x -> Color.red(b.getPixel(x, y)) > 150 } }
        val plain = AudioCard.render(3840, 2160, "")
        val noteTop = (720 - (14 + 3 + 4) * 7.2f).toInt() / 2
        assertTrue(light(plain, noteTop, noteTop + 100) > 100)
        val caption = noteTop + 130 until noteTop + 150
        // A blank title leaves the caption band dark, while "Morning mix" lights it.
        assertEquals(0, light(plain, caption.first, caption.last))
        assertTrue(light(card, caption.first, caption.last) > 50)
        // A zero or negative size falls back to 16x16.
        assertEquals(16 to 16, AudioCard.render(0, -5, "x").let { it.width to it.height })
    }
}
