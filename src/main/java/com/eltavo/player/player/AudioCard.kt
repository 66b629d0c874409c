package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Procedural album-art placeholder for an audio item that has none, drawn on a Canvas.
 */
object AudioCard {

    // Longest edge of the rendered bitmap; larger stages are scaled down to it.
    private const val MAX_EDGE = 1280

    /**
     * The stage size is floored at 16 pixels on each side, then scaled so its longer edge is at
     * most MAX_EDGE, keeping the aspect ratio. A 3840x2160 stage renders at 1280x720.
     */
    fun render(stageW: Int, stageH: Int, title: String): Bitmap {
        var w = stageW.coerceAtLeast(16)
        var h = stageH.coerceAtLeast(16)
        val big = maxOf(w, h)
        if (big > MAX_EDGE) {
            // The multiply is done in Long so a very large stage cannot overflow Int before the
            // divide.
            w = (w.toLong() * MAX_EDGE / big).toInt().coerceAtLeast(16)
            h = (h.toLong() * MAX_EDGE / big).toInt().coerceAtLeast(16)
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(Color.rgb(0x11, 0x11, 0x11))
        // Every size below is in these units, so the card looks the same at any resolution. At
        // 1280x720 one unit is 7.2 pixels.
        val unit = min(w, h) / 100f   // the design grid is 100 units

        val noteSize = unit * 14f                   // glyph point size
        val fontSize = unit * 4f                    // caption
        val gap = unit * 3f

        val ink = Color.argb(217, 221, 221, 221)    // #dddddd at 0.85
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; style = Paint.Style.FILL }

        // Center the note and the caption vertically as one block.
        val block = noteSize + gap + fontSize
        // This can go negative on a very flat stage, which only pushes the note above the top
        // edge.
        val top = (h - block) / 2f
        val cx = w / 2f
        drawMusicNote(cv, p, cx, top, noteSize)

        // An empty title draws the note alone, still placed as if a caption were under it.
        if (title.isNotEmpty()) {
            val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(0xdd, 0xdd, 0xdd)
                textSize = fontSize
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            // Ellipsized to 80% of the width so a long name can never run off the bitmap.
            val clamped = TextUtils.ellipsize(title, tp, w * 0.80f, TextUtils.TruncateAt.END).toString()
            // The baseline sits so the descent ends exactly at the bottom of the block.
            cv.drawText(clamped, cx, top + noteSize + gap + fontSize - tp.descent(), tp)
        }
        return bmp
    }

    /** Music note of height [noteSize] starting at [top]: a head tilted -20deg, a stem and a curved flag. */
    private fun drawMusicNote(cv: Canvas, p: Paint, cx: Float, top: Float, noteSize: Float) {
        val headW = 0.42f * noteSize
        val headH = noteSize * 0.3f
        // At least one pixel wide, so the stem never vanishes on a tiny bitmap.
        val stroke = max(1f, 0.07f * noteSize)  // stem thickness
        val bottom = top + noteSize
        val headX = cx - 0.15f * headW
        val headY = bottom - headH / 2f

        // The rotation is undone by restore, so only the head is tilted and the stem and flag stay
        // upright.
        cv.save()
        cv.rotate(-20f, headX, headY)
        cv.drawOval(RectF(headX - headW / 2f, headY - headH / 2f, headX + headW / 2f, headY + headH / 2f), p)
        cv.restore()

        // stem: a thin hairline on the head's right
        val stemX = headX + headW / 2f - stroke
        // The stem stops just above the head's center, so the rotated oval covers its end.
        cv.drawRect(stemX, top, stemX + stroke, headY - headH * 0.1f, p)

        // flag bends OUT from the stem's right edge, FLUSH with the stem's top.
        val fx = stemX + stroke   // right edge
        val bend = fx + 0.1f * noteSize
        val path = Path().apply {
            moveTo(fx, top)
            cubicTo(bend, top + 0.18f * noteSize, fx + 0.38f * noteSize, top + 0.22f * noteSize,
                fx + 0.26f * noteSize, top + 0.52f * noteSize)
            // Both curves end at the stem's right edge, so the closed flag joins the stem without
            // a gap.
            cubicTo(fx + headH, top + 0.32f * noteSize, bend, top + 0.28f * noteSize, fx, top + 0.24f * noteSize)
            close()
        }
        cv.drawPath(path, p)
    }
}
