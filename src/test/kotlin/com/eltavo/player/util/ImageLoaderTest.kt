/*
 * Checks ImageLoader's decoding to a target size, from a file and over HTTP, plus its bounded body
 * reading and its choice of sample size. Native graphics mode makes pixel writes, JPEG encoding
 * and decoding real, so sizes and colours can be asserted. The test JPEG is built in code with a
 * red left half and a blue right half, which makes its orientation visible.
 */
package com.eltavo.player.util

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    private val dir: File = Files.createTempDirectory("images").toFile()

    /** A 400x200 JPEG, left half red and right half blue. */
    private fun jpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 200) bmp.setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    @Test
    fun decodesAFileUprightAndSampledToTheTarget() {
        val file = File(dir, "photo.jpg").apply { writeBytes(jpeg()) }
        // EXIF rotate 90 turns the 400x200 image into 200x400, so the 100x200 target keeps its
        // proportions.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val upright = ImageLoader.decodeFile(file, 100, 200)!!
        assertEquals(100, upright.width)
        assertEquals(200, upright.height)
        // Turned a quarter clockwise: the red left half is now on top.
        assertEquals(true, Color.red(upright.getPixel(50, 20)) > 200 && Color.blue(upright.getPixel(50, 180)) > 200)
        assertNull(ImageLoader.decodeFile(File(dir, "missing.jpg"), 100, 100))
    }

    @Test
    fun decodesAnImageFetchedOverHttp() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(jpeg())))
        // A 200 response whose body doesn't decode must give null rather than throw.
        server.enqueue(MockResponse().setResponseCode(200).setBody("not an image"))
        server.start()
        try {
            val bmp = ImageLoader.decodeUrl(server.url("/a.jpg").toString(), 100, 50)!!
            assertEquals(100 to 50, bmp.width to bmp.height)
            assertNull(ImageLoader.decodeUrl(server.url("/b").toString(), 100, 50))
            // A file URL gives null as well.
            assertNull(ImageLoader.decodeUrl("file:///etc/hosts", 100, 50))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun bodiesAreBoundedBySizeAndTime() {
        val bytes = ByteArray(100) { it.toByte() }
        // 100 bytes pass a cap of 100 and fail one of 99; a declared length of 1000 over a cap of
        // 500 fails although only 100 bytes follow; a clock reading 2 against a limit of 1 fails.
        assertArrayEquals(bytes, ImageLoader.readBounded(ByteArrayInputStream(bytes), -1, 100, 1) { 0 })
        assertThrows(IOException::class.java) { ImageLoader.readBounded(ByteArrayInputStream(bytes), -1, 99, 1) { 0 } }
        assertThrows(IOException::class.java) { ImageLoader.readBounded(ByteArrayInputStream(bytes), 1000, 500, 1) { 0 } }
        assertThrows(IOException::class.java) { ImageLoader.readBounded(ByteArrayInputStream(bytes), -1, 100, 1) { 2 } }
        // Dividing by 4 gives 1000x750, which still covers the 1000x700 target.
        assertEquals(4, ImageLoader.calcSampleSize(4000, 3000, 1000, 700))
        // Targets of 0 still give 2 for an 8000x2000 image.
        assertEquals(2, ImageLoader.calcSampleSize(8000, 2000, 0, 0))
    }
}
