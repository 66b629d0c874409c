/*
 * Names and recognizes poster image files for a content id and revision: one source file, plus
 * screen-sized JPEGs keyed by the screen's long and short sides. The matchers pick out any poster
 * of a content id, scaled variants of one revision, or leftover temporary files, and targetSize
 * gives the JPEG's pixel size.
 */
package com.eltavo.player.data

object VideoPoster {
    const val SUFFIX = ".video-poster-"

    // {contentId}.video-poster-{rev}.src -> source file.
    // {contentId}.video-poster-{rev}-{W}x{H}.jpg -> screen-sized JPEG.
    fun sourceName(contentId: String, rev: Long): String =
        "$contentId$SUFFIX$rev.src"

    fun scaledName(contentId: String, rev: Long, screenLong: Int, screenShort: Int): String =
        "$contentId$SUFFIX$rev-${screenLong}x$screenShort.jpg"

    /**
     * The long side comes first, so 1080x1920 and 1920x1080 both give 1920 to 1080 and share one
     * file name.
     */
    fun screenKey(width: Int, height: Int): Pair<Int, Int> =
        maxOf(width, height) to minOf(width, height)

    private val SIZE_RE = Regex("\\d{1,5}x\\d{1,5}")

    fun isScaledOf(name: String, contentId: String, rev: Long): Boolean {
        val prefix = "$contentId$SUFFIX$rev-"
        if (!name.startsWith(prefix) || !name.endsWith(".jpg")) return false
        return name.substring(prefix.length, name.length - 4).matches(SIZE_RE)
    }

    fun isPosterFileOf(name: String, contentId: String): Boolean =
        name.startsWith("$contentId$SUFFIX")

    fun isLeftover(name: String): Boolean =
        name.contains(SUFFIX) &&
            (name.contains(".part") || name.contains(".src") || name.endsWith(".tmp"))

    // Cover scaling, never upscaling:
    // scale = min(1, max(screenLong / videoLong, screenShort / videoShort)).
    // Returns null for non-positive input.
    fun targetSize(srcW: Int, srcH: Int, screenW: Int, screenH: Int): Pair<Int, Int>? {
        if (srcW <= 0 || srcH <= 0 || screenW <= 0 || screenH <= 0) return null
        val sLong = maxOf(screenW, screenH).toDouble()
        val sShort = minOf(screenW, screenH).toDouble()
        val (fitBoxW, fitBoxH) = if (srcW >= srcH) sLong to sShort else sShort to sLong
        // Example: a 3840x2160 source on a 1280x720 screen gets scale min(1, max(1/3, 1/3)) = 1/3,
        // giving 1280x720, while a 640x360 source stays 640x360.
        val scale = minOf(1.0, maxOf(fitBoxW / srcW, fitBoxH / srcH))
        val w = maxOf(1, Math.round(srcW * scale).toInt())
        val h = maxOf(1, Math.round(srcH * scale).toInt())
        return w to h
    }
}
