package com.eltavo.player.player

import kotlin.math.roundToInt

/** Pure fit math for zone transition faces. */
object ZoneTransitionFit {
    /** Longest texture edge. */
    const val MAX_LONG_EDGE = 960

    /** Texture dimensions for a [boxW]x[boxH] transition region: boxes within
     *  [maxLongEdge] are returned as-is; larger ones are scaled uniformly down
     *  to [maxLongEdge] on their long edge. */
    fun textureSize(boxW: Int, boxH: Int, maxLongEdge: Int = MAX_LONG_EDGE): Pair<Int, Int> {
        if (boxW <= 0 || boxH <= 0) return 0 to 0
        val longEdge = maxOf(boxW, boxH)
        // Small boxes are never upscaled.
        if (longEdge <= maxLongEdge) return boxW to boxH
        // 1920x1080 gives s=0.5, so 960x540.
        val s = maxLongEdge.toDouble() / longEdge
        // Keeps thin boxes from rounding to 0: 3000x1 gives 960x0.32, which becomes 960x1.
        return (boxW * s).roundToInt().coerceAtLeast(1) to (boxH * s).roundToInt().coerceAtLeast(1)
    }

    /** Destination rect of a [srcW]x[srcH] content inside a [dstW]x[dstH]
     *  texture: cover = overflow cropped (center anchor), contain = pad,
     *  fill = whole box. Degenerate sizes collapse to the whole box. */
    fun destRect(srcW: Int, srcH: Int, dstW: Int, dstH: Int, fit: String?): FloatArray {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0 || fit == "fill")
            return floatArrayOf(0f, 0f, dstW.toFloat(), dstH.toFloat())
        // cover/contain are centered in the box.
        val sx = dstW.toFloat() / srcW
        val sy = dstH.toFloat() / srcH
        // Any fit other than "contain", including null or unknown text, behaves as cover.
        val s = if (fit == "contain") minOf(sx, sy) else maxOf(sx, sy)
        val w = srcW * s
        val h = srcH * s
        // Cover of 100x50 into 100x100 gives s=2, w=200, left=-50, so the negative offset crops
        // the sides.
        val left = (dstW - w) / 2f
        val top = (dstH - h) / 2f
        return floatArrayOf(left, top, left + w, top + h)
    }
}
