package com.eltavo.player.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.eltavo.player.data.VideoPoster
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks a poster bitmap to the size chosen by [VideoPoster.targetSize] and
 * writes it as a JPEG. [scale] logs failures and reports them as false.
 */
object PosterScaler {

    private const val TAG = "PosterScaler"

    private const val JPEG_QUALITY = 90

    /**
     * Downscale [src] to the target size for [screenW] x [screenH], writing the
     * result to [out].
     *
     * Returns true when [out] now holds the scaled image.
     */
    fun scale(src: File, out: File, screenW: Int, screenH: Int): Boolean {
        var decoded: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            // Read the true size without allocating the pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(src.absolutePath, bounds)

            val (targetW, targetH) = VideoPoster.targetSize(
                bounds.outWidth, bounds.outHeight, screenW, screenH
            ) ?: return false

            // Pick the largest power-of-two sample that keeps the decode at or
            // above the target.
            var sample = 1
            // Integer division, checked against both sides. For 4000x3000 to 1920x1080, sample 2
            // gives 2000x1500, which passes. Sample 4 gives 1000 wide, which fails, so the sample
            // stays 2.
            while (bounds.outWidth / (sample * 2) >= targetW &&
                bounds.outHeight / (sample * 2) >= targetH
            ) {
                sample *= 2
            }

            decoded = BitmapFactory.decodeFile(
                src.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: return false

            // The decoded bitmap is reused when it is already the target size. The finally block
            // relies on this identity.
            scaled = if (decoded.width == targetW && decoded.height == targetH) {
                decoded
            } else {
                // filter=true: bilinear filtering.
                Bitmap.createScaledBitmap(decoded, targetW, targetH, true)
            }

            // Flush and sync so the JPEG reaches the disk.
            FileOutputStream(out).use { stream ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                    // Opening the stream has already truncated out, so a false return here can
                    // leave it empty or partly written.
                    return false
                }
                stream.flush()
                try {
                    // A failed sync is ignored and the call still returns true.
                    stream.fd.sync()
                } catch (_: Exception) {
                    // Best-effort.
                }
            }

            Log.i(TAG, "${bounds.outWidth}x${bounds.outHeight} -> ${targetW}x${targetH} (sample $sample)")
            return true
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "out of memory scaling ${src.name}")
            return false
        } catch (e: Throwable) {
            Log.w(TAG, "could not scale ${src.name}: ${e.message}")
            return false
        } finally {
            // The finally block also runs after the early returns. Recycling scaled only when it
            // is a separate object avoids recycling decoded twice.
            if (scaled != null && scaled !== decoded) scaled.recycle()
            decoded?.recycle()
        }
    }
}
