/*
 * Turns the server's preload_mode word into a Stage and derives from it what may be warmed ahead.
 * Callers get a Stage from parse or fromPayload, pass it through effective, then ask warmsImages,
 * warmsVideo or buildsBundleAhead. wire gives the word to report back for that stage.
 */
package com.eltavo.player.player

import org.json.JSONObject

/**
 * Preload mode: how much the player warms ahead of the playing item.
 *
 * Default is [Stage.STANDARD].
 */
object PreloadPolicy {

    enum class Stage { STANDARD, OFF, IMAGES, ALL }

    /**
     * Volatile so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var reported: String? = null

    /**
     * Maps the wire value to a stage; anything unknown or missing is
     * [Stage.STANDARD].
     */
    fun parse(value: Any?): Stage = when (value) {
        "off" -> Stage.OFF
        "images" -> Stage.IMAGES
        "all" -> Stage.ALL
        else -> Stage.STANDARD
    }

    /**
     * The mode a device's own payload requests, or null when it must not set
     * one.
     */
    fun fromPayload(data: JSONObject, offlineState: Boolean): Stage? {
        // An offline payload yields null rather than STANDARD, so it never names a mode.
        if (offlineState) return null
        // A JSON null and a missing key both reach parse as null and become STANDARD; matching is
        // case-sensitive, so "ALL" or a number also becomes STANDARD.
        return parse(if (data.isNull("preload_mode")) null else data.opt("preload_mode"))
    }

    /** STANDARD behaves as OFF; every other stage stands as it is. */
    fun effective(stage: Stage): Stage =
        if (stage == Stage.STANDARD) Stage.OFF else stage

    /** Images are warmed in `images` and `all`. */
    fun warmsImages(effective: Stage): Boolean =
        effective == Stage.IMAGES || effective == Stage.ALL

    /** The wire word for the effective stage. */
    fun wire(effective: Stage): String = when (effective) {
        Stage.ALL -> "all"
        Stage.IMAGES -> "images"
        // STANDARD reports as "off", matching what effective turns it into.
        Stage.STANDARD, Stage.OFF -> "off"
    }

    /** Only `all` is willing to warm video bytes. */
    fun warmsVideo(effective: Stage): Boolean = effective == Stage.ALL

    /** Available memory below which the whole bundle is never built. */
    const val BUNDLE_MIN_AVAIL_BYTES = 350L * 1024 * 1024

    /** True when this effective mode and the device's memory state allow
     *  building the whole bundle ahead. */
    fun buildsBundleAhead(
        effective: Stage,
        lowRamDevice: Boolean,
        lowMemoryNow: Boolean,
        availBytes: Long,
    ): Boolean =
        warmsVideo(effective) && !lowRamDevice && !lowMemoryNow &&
            availBytes >= BUNDLE_MIN_AVAIL_BYTES
}
