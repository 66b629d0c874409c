package com.eltavo.player.player

/**
 * Fullscreen fit. Normalizes the per-item `fit` field to one of three modes:
 *  - contain (default): keep aspect, never cut content.
 *  - cover: fill the screen, cropping overflow.
 *  - fill: stretch to the screen, ignoring aspect.
 *
 * The alternate values "crop" and "stretch" are folded in. Wall mode forces fill.
 */
object FullScreenFit {
    /**
     * These exact strings are what effective returns and what scales compares against.
     */
    const val CONTAIN = "contain"
    const val COVER = "cover"
    const val FILL = "fill"

    /** Map a per-item fit value to one of the three modes. */
    fun normalize(v: String?): String = when (v?.trim()?.lowercase()) {
        "cover", "crop" -> COVER
        "fill", "stretch" -> FILL
        else -> CONTAIN  // contain, null, anything unknown
    }

    /**
     * The fit to actually render with: [FILL] in wall mode, otherwise the
     * normalized item fit.
     */
    fun effective(itemFit: String?, wallMode: Boolean): String =
        if (wallMode) FILL else normalize(itemFit)

    /**
     * Pure scale math for a full-screen image. Returns the (scaleX, scaleY) to apply
     * so a [iw]x[ih] image fits a [w]x[h] screen per [fit].
     */
    fun scales(iw: Float, ih: Float, w: Float, h: Float, fit: String): Pair<Float, Float> {
        // An unknown or empty image size leaves the image unscaled and avoids dividing by zero.
        if (iw <= 0f || ih <= 0f) return 1f to 1f
        return when (fit) {
            // Each axis scales on its own, so aspect is lost.
            FILL -> (w / iw) to (h / ih)
            // The larger factor fills both axes and one overflows; e.g. 1000x500 on 1920x1080
            // gives max(1.92, 2.16) = 2.16, so the width becomes 2160 and is cropped.
            COVER -> { val s = maxOf(w / iw, h / ih); s to s }
            else -> { val s = minOf(w / iw, h / ih); s to s }  // CONTAIN
        }
    }
}
