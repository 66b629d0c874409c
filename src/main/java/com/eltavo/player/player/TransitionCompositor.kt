package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

/**
 * Fit a full-frame [src] into a [w]x[h] output with the default "contain" fit and
 * no rotation (see [fitTransitionBitmapRotated]).
 */
fun fitTransitionBitmap(src: Bitmap, w: Int, h: Int): Bitmap =
    fitTransitionBitmapRotated(src, w, h, w, h, 0f)

/**
 * Fit a [src] (authored [stageW]x[stageH]) into a possibly-ROTATED and flipped
 * screen whose displayed size is [screenW]x[screenH].
 *
 * The content is scaled into the stage, recentred, rotated by [rotDeg], moved to
 * the screen centre and then flipped vertically (sy=-1 about the screen centre).
 * [fit] selects the shared-scale fit mode passed to [FullScreenFit.scales].
 * The output is black where nothing is drawn.
 */
fun fitTransitionBitmapRotated(
    src: Bitmap, stageW: Int, stageH: Int, screenW: Int, screenH: Int, rotDeg: Float,
    fit: String = "contain",
): Bitmap {
    val out = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    c.drawColor(Color.BLACK)
    // Zero-size input returns the black frame instead of dividing by zero inside the fit scales.
    if (src.width <= 0 || src.height <= 0 || stageW <= 0 || stageH <= 0) return out
    // Per-axis scales for the selected fit mode.
    val (sx, sy) = FullScreenFit.scales(
        src.width.toFloat(), src.height.toFloat(), stageW.toFloat(), stageH.toFloat(), fit)
    val m = Matrix().apply {
        postScale(sx, sy)
        // image pixels → stage px (per-axis, no distortion)
        postTranslate(
            (stageW - src.width * sx) / 2f, (stageH - src.height * sy) / 2f)
        // recentre on stage, rotate (clockwise), move to screen centre, flip back
        postTranslate(-stageW / 2f, -stageH / 2f)
        // Matrix post-operations apply in call order, so rotation happens about the origin, which
        // the previous translate made the stage centre.
        postRotate(rotDeg)
        val cx = screenW / 2f; val cy = screenH / 2f
        postTranslate(cx, cy)
        // The vertical flip is about the screen centre, so the output keeps the same bounds; for
        // example with screenH 1080, y 0 maps to 1080.
        postScale(1f, -1f, cx, cy)
    }
    c.drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))
    return out
}
