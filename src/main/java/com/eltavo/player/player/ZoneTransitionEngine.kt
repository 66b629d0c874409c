package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/** Bitmap content of [src] IN a [texW]x[texH] texture on black, positioned by
 *  [fit] (cover/contain/fill, see [ZoneTransitionFit.destRect]). [flipForGl]
 *  draws it vertically flipped. */
fun fitZoneTransitionBitmap(src: Bitmap, texW: Int, texH: Int, fit: String?, flipForGl: Boolean): Bitmap {
    // createBitmap rejects zero sizes, and textureSize returns 0x0 for degenerate boxes.
    val out = Bitmap.createBitmap(texW.coerceAtLeast(1), texH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(Color.BLACK)
    // An empty source yields a plain black frame.
    if (src.width <= 0 || src.height <= 0) return out
    val r = ZoneTransitionFit.destRect(src.width, src.height, out.width, out.height, fit)
    // Mirrors about the horizontal centre line, so the destination rect stays in place while the
    // image is drawn upside down.
    if (flipForGl) canvas.scale(1f, -1f, out.width / 2f, out.height / 2f)
    canvas.drawBitmap(src, null, RectF(r[0], r[1], r[2], r[3]), Paint(Paint.FILTER_BITMAP_FLAG))
    return out
}
