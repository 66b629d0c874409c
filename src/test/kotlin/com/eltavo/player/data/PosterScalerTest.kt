/*
 * Runs PosterScaler on a real image with Robolectric native graphics. A 2000x1000 red PNG scaled
 * for an 800x600 screen must come out as a 1200x600 JPEG that is still red, and a missing source
 * must return false.
 */
package com.eltavo.player.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.eltavo.player.util.PosterScaler
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosterScalerTest {
    private val dir: File = Files.createTempDirectory("poster").toFile()

    @Test
    fun scalesARealPosterToTheScreenSizedJpeg() {
        val src = File(dir, VideoPoster.sourceName("c1", 1))
        val bmp = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        src.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val out = File(dir, VideoPoster.scaledName("c1", 1, 800, 600))

        assertTrue(PosterScaler.scale(src, out, 800, 600))
        val written = BitmapFactory.decodeFile(out.path)
        assertEquals(1200, written.width)
        assertEquals(600, written.height)
        val pixel = written.getPixel(600, 300)
        // The bounds are loose because JPEG is lossy; only the centre pixel is checked.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)

        assertFalse("not an image", PosterScaler.scale(File(dir, "none"), File(dir, "x.jpg"), 800, 600))
    }
}
