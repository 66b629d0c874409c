/*
 * Checks IdentifyOverlay, which puts a panel over a host layout and removes it after a set time.
 * The panel holds a name and, when the payload carries valid rows, a QR image. The tests call show
 * and hide on a Robolectric activity, advance the main looper by hand to reach the hide timer, and
 * read the views back through the host's child tree. IdentifyQr's helpers for clamping the
 * duration and checking rows are pinned separately.
 */
package com.eltavo.player.remote

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IdentifyOverlayTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * 21 rows of 21 characters, alternating all ones and all zeros, so every row is binary and all
     * rows have the same length.
     */
    private val rows = JSONArray().apply { repeat(21) { put(if (it % 2 == 0) "1".repeat(21) else "0".repeat(21)) } }

    /**
     * The panel sits two levels down: the host's first child is a FrameLayout, and its first child
     * is the LinearLayout holding the name and then the QR.
     */
    private fun panel() = (host.getChildAt(0) as FrameLayout).getChildAt(0) as LinearLayout

    @Test
    fun showsNameAndQrThenHidesAfterItsDuration() {
        val overlay = IdentifyOverlay(activity, host)
        overlay.show(JSONObject().put("name", "Lobby").put("url", "https://d/s/1")
            .put("duration_sec", 4).put("qr", JSONObject().put("rows", rows)))
        assertEquals(1, host.childCount)
        assertEquals("Lobby", (panel().getChildAt(0) as TextView).text.toString())
        val qr = panel().getChildAt(1) as ImageView
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // 21 modules plus 4 on each side makes 29, so any whole-pixel module size gives a width
        // divisible by 29.
        assertEquals("21 modules and a 4-module quiet zone each side", 0, bitmap.width % 29)

        // With duration_sec 4, the overlay must still be up at 3999 ms and gone at 4000 ms.
        ShadowLooper.idleMainLooper(3_999, TimeUnit.MILLISECONDS)
        assertEquals(1, host.childCount)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(0, host.childCount)
    }

    @Test
    fun reshowReplacesAndBadRowsShowNoQr() {
        val overlay = IdentifyOverlay(activity, host)
        overlay.show(JSONObject().put("name", "A"))
        // The second show replaces the first, so the host keeps one child; rows "10" and "1"
        // differ in length, so the panel holds only the name.
        overlay.show(JSONObject().put("name", "B").put("url", "https://d")
            .put("qr", JSONObject().put("rows", JSONArray().put("10").put("1"))))
        assertEquals(1, host.childCount)
        assertEquals(1, panel().childCount)
        // No duration_sec is given here, and the overlay is gone after 10 s, the same value
        // clampDuration gives for NaN.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(0, host.childCount)
        // show(null) adds nothing, and hide with nothing shown leaves the host empty without
        // throwing.
        overlay.show(null)
        overlay.hide()
        assertEquals(0, host.childCount)
    }

    @Test
    fun qrRules() {
        assertEquals(10, IdentifyQr.clampDuration(Double.NaN))
        // 2.5 comes out as 3 and 120 as 60, while NaN takes 10.
        assertEquals(3, IdentifyQr.clampDuration(2.5))
        assertEquals(60, IdentifyQr.clampDuration(120.0))
        assertEquals(listOf("10", "01"), IdentifyQr.parseRows(JSONArray().put("10").put("01")))
        // A character other than 0 or 1 rejects the whole list, and so does an empty list.
        assertNull(IdentifyQr.parseRows(JSONArray().put("12").put("01")))
        assertNull(IdentifyQr.parseRows(JSONArray()))
    }
}
