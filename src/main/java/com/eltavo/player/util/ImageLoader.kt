package com.eltavo.player.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

object ImageLoader {
    private const val TAG = "ImageLoader"

    /** Longest-side cap, in pixels, of a decoded bitmap. */
    const val MAX_DECODE_SIDE = 4096

    /** Total pixel budget of a decoded bitmap, so a long thin image that passes
     *  the per-side cap is still bounded. 12 M px × 4 B ≈ 48 MB. */
    const val MAX_DECODE_PIXELS = 12_000_000L

    /** Size of the display in pixels. */
    fun screenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels
    fun screenHeight(ctx: Context): Int = ctx.resources.displayMetrics.heightPixels

    /**
     * Decode the bitmap sized to fill [maxW] x [maxH] while staying within
     * [MAX_DECODE_SIDE] and [MAX_DECODE_PIXELS], then bake the EXIF
     * orientation in so the returned bitmap is already upright.
     */
    fun decodeFile(file: File, maxW: Int, maxH: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // The bounds pass fills no size when the file is missing or not an image, and
            // non-positive dimensions would make the sample arithmetic meaningless.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w(TAG, "Invalid image dimensions for ${file.name}")
                return null
            }
            // Read EXIF first: the axis swap must account for an orientation
            // whose effect on the final aspect isn't in inJustDecodeBounds.
            val orientation = try {
                ExifInterface(file.absolutePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: Throwable) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleFor(bounds, orientation, maxW, maxH)
            }
            BitmapFactory.decodeFile(file.absolutePath, opts)?.let { decoded ->
                applyExifOrientation(decoded, orientation)
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM decoding ${file.name}: ${e.message}")
            null
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to decode ${file.name}: ${t.message}")
            null
        }
    }

    /** Largest power-of-two inSampleSize such that the downsampled bitmap
     *  still fills [maxW]x[maxH], then doubled further until it fits the
     *  per-side decode cap and the total pixel budget. */
    internal fun calcSampleSize(srcW: Int, srcH: Int, maxW: Int, maxH: Int): Int {
        if (srcW <= 0 || srcH <= 0) return 1
        var s = 1
        if (maxW > 0 && maxH > 0) {
            // Halving stops at the last power of two whose result still covers both targets: a
            // 4000x3000 source into 1000x700 gives 4, since 8 would leave 500x375.
            while (srcW / (s * 2) >= maxW && srcH / (s * 2) >= maxH) s *= 2
        }
        // Longs keep the product from overflowing Int on huge sources. This loop ignores
        // maxW/maxH, so a zero or negative target still gets a bounded sample size.
        while ((srcW.toLong() / s) * (srcH.toLong() / s) > MAX_DECODE_PIXELS ||
               (maxOf(srcW, srcH) / s) > MAX_DECODE_SIDE) {
            s *= 2
        }
        return s
    }

    /** [calcSampleSize] with the EXIF-oriented (displayed) dimensions: a 90/270
     *  orientation shows the bitmap's height along maxW and width along maxH,
     *  so the raw dims are swapped for these orientations. */
    private fun sampleFor(bounds: BitmapFactory.Options, orientation: Int, maxW: Int, maxH: Int): Int {
        // A rotated image shows its height along the screen width, so the raw dimensions are
        // swapped to size against maxW/maxH as displayed.
        return if (swapsAxes(orientation))
            calcSampleSize(bounds.outHeight, bounds.outWidth, maxW, maxH)
        else
            calcSampleSize(bounds.outWidth, bounds.outHeight, maxW, maxH)
    }

    /**
     * Download from an http(s) URL and decode with a power-of-two downsample
     * (picking the largest inSampleSize that still fills [maxW]x[maxH]).
     * Two-pass: bounds decode → sample size → full decode.
     *
     * The body is read into memory with a byte cap and a time limit, so an
     * oversized or never-ending body can't grow the heap without limit.
     */
    fun decodeUrl(url: String, maxW: Int, maxH: Int): Bitmap? {
        // Only http and https URLs are fetched.
        val scheme = try { java.net.URL(url).protocol?.lowercase() } catch (e: Throwable) { null }
        // A URL that fails to parse gives a null scheme and is rejected along with file:, content:
        // and other schemes.
        if (scheme != "http" && scheme != "https") {
            Log.w(TAG, "Rejecting non-http(s) URL scheme: $scheme")
            return null
        }
        return try {
            val conn = java.net.URL(url).openConnection().apply {
                connectTimeout = 10_000
                readTimeout = 30_000
            }

            // A declared Content-Length over the cap is rejected before any
            // body byte is copied.
            val declared = try {
                conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
            } catch (e: Throwable) {
                -1L
            }
            val deadline = System.currentTimeMillis() + MAX_REMOTE_IMAGE_MS
            val bytes = conn.inputStream.use {
                readBounded(it, declared, MAX_REMOTE_IMAGE_BYTES, deadline) { System.currentTimeMillis() }
            }

            // The whole body is in memory before decoding because both decode passes and the EXIF
            // read need the same bytes.
            decodeBytes(bytes, maxW, maxH)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM downloading ${LogUrl.redact(url)}: ${e.message}")
            null
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to download ${LogUrl.redact(url)}: ${t.message}")
            null
        }
    }

    /** Upper bound on a remote image body (48 MB). */
    internal const val MAX_REMOTE_IMAGE_BYTES = 48 * 1024 * 1024

    /** Wall-clock ceiling on reading a remote image body. */
    internal const val MAX_REMOTE_IMAGE_MS = 60_000L

    /** Copy at most [maxBytes] from [input], by actual bytes read and never by a
     *  claimed length: a declared length over the cap fails before the copy
     *  starts, otherwise it only sizes the initial buffer. Over-cap throws rather
     *  than returning a prefix that could decode to a mangled image.
     *
     *  Also bounded by TIME ([deadlineMs], checked via [now] between reads), so a
     *  body that keeps yielding bytes but never finishes can't block forever. */
    internal fun readBounded(
        input: java.io.InputStream,
        declaredLength: Long,
        maxBytes: Int,
        deadlineMs: Long,
        now: () -> Long,
    ): ByteArray {
        // A declared length is trusted only to reject early; the byte count below is what enforces
        // the cap.
        if (declaredLength > maxBytes) {
            throw java.io.IOException("image too large: Content-Length $declaredLength > $maxBytes")
        }
        // Size the buffer from an in-range declared length, else start at 64 KB.
        val initial = if (declaredLength in 1..maxBytes) declaredLength.toInt() else 64 * 1024
        val out = ByteArrayOutputStream(initial)
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            // Past the deadline, stop reading.
            if (now() > deadlineMs) {
                throw java.io.IOException("image download passed its deadline after $total bytes")
            }
            val n = input.read(buffer)
            if (n < 0) break
            total += n
            // The check comes before the write, so the buffer never holds more than maxBytes plus
            // nothing; total cannot overflow Int because it stops just past the 48 MB cap.
            if (total > maxBytes) {
                throw java.io.IOException("image too large: over $maxBytes bytes")
            }
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /** Reads the EXIF orientation from the downloaded bytes; before API 24 via
     *  a temporary file. Falls back to normal orientation on any failure. */
    private fun exifOrientation(bytes: ByteArray): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface(java.io.ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } else {
                // Before API 24 ExifInterface only reads from a path, so the bytes go through a
                // temp file that the finally block removes.
                val tmp = File.createTempFile("exif", ".img")
                try {
                    tmp.writeBytes(bytes)
                    ExifInterface(tmp.absolutePath)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } finally {
                    tmp.delete()
                }
            }
        } catch (e: Throwable) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    private fun decodeBytes(bytes: ByteArray, maxW: Int, maxH: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Undecodable bytes return null here instead of reaching the second decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val orientation = exifOrientation(bytes)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleFor(bounds, orientation, maxW, maxH)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.let {
                applyExifOrientation(it, orientation)
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM decoding ${bytes.size} bytes: ${e.message}")
            null
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to decode ${bytes.size} bytes: ${t.message}")
            null
        }
    }

    /** Rotate/flip the decoded bitmap per EXIF so downstream code sees
     *  visually-upright pixels.
     *
     *  `createBitmap` allocates a full-size output before the input can be
     *  freed, so it can OOM on a big source; in that case [source] is returned
     *  unrotated rather than failing the load. */
    private fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a quarter turn plus a horizontal mirror, which is why
            // both appear in swapsAxes.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return source
        }
        return try {
            // createBitmap may return the same instance when the matrix changes nothing, so source
            // is recycled only when a new bitmap came back.
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).let {
                if (it !== source) source.recycle()
                it
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM applying EXIF orientation $orientation: ${e.message}")
            source
        }
    }

    /** Whether an EXIF orientation transposes width/height. */
    private fun swapsAxes(orientation: Int): Boolean =
        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
        orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        orientation == ExifInterface.ORIENTATION_ROTATE_270
}
