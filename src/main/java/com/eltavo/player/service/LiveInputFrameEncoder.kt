/*
 * Draws a 640x360 dark-grey card with two centred text lines, a bold light-grey title and a
 * smaller mid-grey note, then returns it as a quality-60 JPEG in single-line Base64.
 */
package com.eltavo.player.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Build a "Live HDMI input" placeholder image, Base64-encoded JPEG,
 * saying that the input plays on this screen and can't be captured.
 */
private object LiveInputFrameEncoder : () -> String {
    override fun invoke(): String {
        val w = 640
        val h = 360
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(0x11, 0x11, 0x11))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.rgb(0xDD, 0xDD, 0xDD)
        // CENTER alignment makes the x coordinate w / 2f the middle of each line, so both lines
        // centre horizontally.
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 34f
        paint.isFakeBoldText = true
        // With h = 360 the baselines fall at 170 and 210, putting the title just above the
        // vertical middle and the note below it.
        canvas.drawText("Live HDMI input", w / 2f, h / 2f - 10f, paint)
        paint.textSize = 20f
        paint.isFakeBoldText = false
        paint.color = Color.rgb(0x96, 0x96, 0x96)
        canvas.drawText("Playing on this screen. It can\u2019t be captured.", w / 2f, h / 2f + 30f, paint)
        val os = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, os)
        bmp.recycle()
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }
}
