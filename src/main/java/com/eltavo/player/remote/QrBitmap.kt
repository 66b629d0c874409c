package com.eltavo.player.remote

import android.graphics.Bitmap
import android.graphics.Color
import java.util.Arrays
import kotlin.math.max

/**
 * Renders QR module rows ('1' = dark module) into a square bitmap with a quiet zone.
 * Returns null if the bitmap can't be created.
 */
object QrBitmap {
    fun draw(rows: List<String>, targetPx: Int): Bitmap? {
        val n = rows.size
        val modules = n + 8 // 4-module quiet zone each side
        // Integer division floors the scale, so the bitmap can be smaller than targetPx; it never
        // drops below one pixel per module. With 21 rows and 300 px: 29 modules, scale 10, 290 px.
        val scale = max(1, targetPx / modules)
        return try {
            val size = modules * scale
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE)
            // One scaled, block-filled black square per set bit, blitted at the offset.
            val block = IntArray(scale * scale)
            Arrays.fill(block, Color.BLACK)
            for (r in 0 until n) {
                val row = rows[r]
                // Each row is walked by its own length, so short rows draw partially and long rows
                // can spill into the quiet zone.
                for (c in 0 until row.length) {
                    if (row[c] == '1') {
                        bmp.setPixels(block, 0, scale, (4 + c) * scale, (4 + r) * scale, scale, scale)
                    }
                }
            }
            bmp
        } catch (_: Throwable) {
            null
        }
    }
}
