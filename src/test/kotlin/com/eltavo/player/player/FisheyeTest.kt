/*
 * Checks the Fisheye model. parse applies per-mount clamping to saved settings. View applies set,
 * drag, pinch, reset and resave and reports changes through onChange. basis gives the view vectors
 * and project maps a view ray to image coordinates. The last test links a View to FisheyeGlView.
 * Floating-point results are compared within e.
 */
package com.eltavo.player.player

import androidx.media3.common.VideoSize
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FisheyeTest {
    private val e = 1e-9

    @Test
    fun viewIsSetDraggedPinchedResetAndResaved() {
        // pan 190 wraps to -170, zoom arrives as a string, and the ceiling mount's tilt comes back
        // as 55.
        val saved = Fisheye.parse(JSONObject().put("mount", "ceiling").put("pan", 190).put("zoom", "60"))!!
        assertEquals(-170.0, saved.pan, e)
        assertEquals(55.0, saved.tilt, e)
        val view = Fisheye.View(saved, "c1")
        var changes = 0
        view.onChange = { changes++ }
        // A null pan leaves pan alone. Tilt 200 clamps to 90 and zoom 500 to ZOOM_MAX.
        view.set(pan = null, tilt = 200.0, zoom = 500.0)
        assertEquals(90.0, view.current.tilt, e)
        assertEquals(Fisheye.ZOOM_MAX, view.current.zoom, e)
        view.pinch(2.0)
        assertEquals(60.0, view.current.zoom, e)
        view.pinch(1.0)
        view.drag(0.5, 0.0)
        // At zoom 60, a drag of half the window is 30 degrees. Pan goes from -170 to -200, which
        // wraps to 160, so a rightward drag lowers pan.
        assertEquals("half the window at zoom 60 turns 30 degrees, wrapped", 160.0, view.current.pan, e)
        view.reset()
        assertEquals(saved, view.current)
        view.resave(saved.copy(zoom = 40.0))
        assertEquals(40.0, view.current.zoom, e)
        // Six calls yield five changes, so a call that leaves the view as it was is not reported.
        assertEquals(5, changes)
    }

    @Test
    fun parseClampsPerMount() {
        assertNull(Fisheye.parse(null))
        // Wall-mount clamps: lens_fov 400 becomes 240, pan 170 becomes 120 and tilt -100 becomes
        // -85. touch 1 reads as true, and an unparseable r falls back to 0.5.
        val wall = Fisheye.parse(JSONObject().put("mount", "wall").put("lens_fov", 400).put("pan", 170)
            .put("tilt", -100).put("touch", 1).put("r", "x"))!!
        assertEquals(240.0, wall.lensFov, e)
        assertEquals(120.0, wall.pan, e)
        assertEquals(-85.0, wall.tilt, e)
        assertEquals(0.5, wall.r, e)
        assertEquals(true, wall.touch)
        // An unknown mount falls back to ceiling.
        assertEquals("ceiling", Fisheye.parse(JSONObject().put("mount", "roof"))!!.mount)
        // -180 maps to 180, so the wrapped range includes +180 and excludes -180.
        assertEquals(180.0, Fisheye.wrap180(-180.0), e)
    }

    @Test
    fun basisIsOrthonormalAndTheCentreProjectsAlongTheView() {
        for (s in listOf(Fisheye.Settings(), Fisheye.Settings(mount = "floor", pan = 30.0), Fisheye.Settings(mount = "wall", tilt = 20.0))) {
            val b = Fisheye.basis(s)
            // Each vector has unit length, and d is perpendicular to both up and right.
            for (v in listOf(b.d, b.right, b.up)) assertEquals(1.0, v.sumOf { it * it }, 1e-9)
            assertEquals(0.0, b.d.indices.sumOf { b.d[it] * b.up[it] }, 1e-9)
            assertEquals(0.0, b.d.indices.sumOf { b.d[it] * b.right[it] }, 1e-9)
        }
        val straightDown = Fisheye.Settings(tilt = 0.0)
        // With tilt 0 the view looks along the lens axis, so the centre ray lands at the image
        // centre.
        val (u, v) = Fisheye.project(straightDown, 0.0, 0.0)!!
        assertEquals(0.5, u, 1e-9)
        assertEquals(0.5, v, 1e-9)
        val edge = Fisheye.project(Fisheye.Settings(tilt = 45.0, pan = 0.0), 0.0, 0.0, imageAspect = 2.0)!!
        // Half-fov 90 with theta 45 gives half the 0.5 radius, 0.25. Aspect 2 halves that to
        // 0.125, added to the centre 0.5 to give 0.625.
        assertEquals("theta 45 of 90 is half the radius, halved again by the aspect", 0.625, edge.first, 1e-9)
        // With a 90-degree lens tilted 45 degrees, the corner ray falls outside the lens and
        // projects to null.
        assertNull(Fisheye.project(Fisheye.Settings(lensFov = 90.0, tilt = 45.0), 1.0, 1.0))
    }

    @Test
    fun glViewTakesAViewAndTheVideoSize() {
        val gl = FisheyeGlView(RuntimeEnvironment.getApplication())
        val view = Fisheye.View(Fisheye.Settings(), "c1")
        gl.view = view
        assertSame(view, gl.view)
        view.onChange = ZoneManagerMountZoneItem4(gl)
        view.set(10.0, null, null)
        ZoneManagerMountZoneItem5(gl).onVideoSizeChanged(VideoSize(1920, 1080))
        // A 0x0 size after 1920x1080 leaves the renderer's imageW at 1920, as read below by
        // reflection.
        ZoneManagerMountZoneItem5(gl).onVideoSizeChanged(VideoSize(0, 0))
        val renderer = FisheyeGlView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(gl)
        val w = renderer.javaClass.getDeclaredField("imageW").apply { isAccessible = true }.getInt(renderer)
        assertEquals(1920, w)
        assertNull(gl.surface)
    }
}
