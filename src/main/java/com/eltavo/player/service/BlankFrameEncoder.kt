/*
 * Produces a black placeholder frame: a 160x90 bitmap is erased to black, JPEG-compressed at
 * quality 40 and returned as single-line Base64.
 */
package com.eltavo.player.service

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

import java.io.ByteArrayOutputStream

/** Tiny black JPEG, Base64-encoded without line wraps. */
private object BlankFrameEncoder : () -> String {
    override fun invoke(): String {
        val b = Bitmap.createBitmap(160, 90, Bitmap.Config.RGB_565)
        b.eraseColor(Color.BLACK)
        val os = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 40, os)
        // Recycled only after compress, since only the stream's bytes are read from here on.
        b.recycle()
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }
}
