/*
 * Decides whether a video file or MIME type can be played with two hardware decoder instances at
 * once or should stay on one. A file goes through inspect, which checks a process-wide cache and
 * otherwise reads the first video track with MediaExtractor. inspectMime then scans the device
 * codec list for hardware decoders of that MIME. It keeps those that accept the track's profile
 * and level, size and rate, and performance point, and that report at least one instance. The
 * resulting Report's mode and three support flags feed allowConcurrent, which policy and both
 * supportsConcurrentHardwareVideo overloads read.
 */
package com.eltavo.player.player

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil

object DecoderCapabilities {
    enum class Mode {
        SINGLE_DECODER,
        WARM_SWAP,
    }

    data class Report(
        val mime: String? = null,
        val width: Int = 0,
        val height: Int = 0,
        val frameRate: Double = 0.0,
        val profile: Int? = null,
        val level: Int? = null,
        val hardwareDecoderCount: Int = 0,
        val maxSupportedInstances: Int = 0,
        val profileSupported: Boolean? = null,
        val sizeSupported: Boolean? = null,
        val performanceSupported: Boolean? = null,
        val mode: Mode = Mode.SINGLE_DECODER,
        val reason: String = "unknown",
    ) {
        /**
         * A null flag means the check could not be made and does not block; only an explicit false
         * does. A default Report is SINGLE_DECODER, so it never allows concurrency.
         */
        val allowConcurrent: Boolean
            get() = mode == Mode.WARM_SWAP &&
                profileSupported != false &&
                sizeSupported != false &&
                performanceSupported != false
    }

    /**
     * Entries are never removed, so the map grows by one entry for each distinct path, size and
     * modification time inspected.
     */
    private val fileResults = ConcurrentHashMap<String, Report>()

    fun inspect(context: Context, file: File): Report {
        // Size and modification time make the key change when the file is replaced.
        val key = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        // Two threads missing the same key at once both run the inspection, and the later write
        // replaces the earlier one.
        fileResults[key]?.let { return it }

        val report = inspectSource(file)
        fileResults[key] = report
        return report
    }

    fun supportsConcurrentHardwareVideo(context: Context, file: File): Boolean {
        return inspect(context, file).allowConcurrent
    }

    /**
     * The MIME-only path is not cached and passes no source, so the profile, size and performance
     * checks are skipped and only the instance counts decide.
     */
    fun supportsConcurrentHardwareVideo(mime: String): Boolean {
        return inspectMime(mime).allowConcurrent
    }

    /**
     * Derived from allowConcurrent rather than report.mode, so a WARM_SWAP report with any false
     * flag maps to SINGLE_DECODER.
     */
    fun policy(report: Report): Mode = if (report.allowConcurrent) {
        Mode.WARM_SWAP
    } else {
        Mode.SINGLE_DECODER
    }

    private fun inspectSource(file: File): Report {
        // A null here covers a missing or unreadable file, a file without a video track, and an
        // extractor failure.
        val source = detectSource(file) ?: return Report(reason = "media-header-unreadable")
        return inspectMime(source.mime, source)
    }

    private fun inspectMime(mime: String?, source: SourceFormat? = null): Report {
        // For example, " Video/AVC " becomes "video/avc" before the prefix test and the codec type
        // comparison.
        val normalizedMime = mime?.trim()?.lowercase()
        if (normalizedMime.isNullOrEmpty() || !normalizedMime.startsWith("video/")) {
            return Report(mime = normalizedMime, reason = "not-video")
        }

        // If building or walking the codec list throws, the fallback report has zero decoder
        // counts and SINGLE_DECODER.
        return runCatching {
            val candidates = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .asSequence()
                .filter { !it.isEncoder }
                .filter { it.isHardware() }
                .filter { info -> info.supportedTypes.any { it.equals(normalizedMime, ignoreCase = true) } }
                .mapNotNull { info ->
                    runCatching {
                        // Each codec is wrapped on its own, so one that throws is dropped instead
                        // of failing the whole scan.
                        val caps = info.getCapabilitiesForType(normalizedMime)
                        val profileSupported = source?.supportsProfile(caps) ?: true
                        val sizeSupported = source?.supportsSize(caps) ?: true
                        val performanceSupported = source?.supportsPerformance(caps)
                        // A codec whose instance limit cannot be read counts as 0 and is excluded
                        // below.
                        val instances = runCatching { caps.maxSupportedInstances }.getOrDefault(0)
                        if (!profileSupported || !sizeSupported || performanceSupported == false || instances <= 0) {
                            null
                        } else {
                            Candidate(
                                instances = instances,
                                profileOk = profileSupported,
                                sizeOk = sizeSupported,
                                performanceSupported = performanceSupported,
                            )
                        }
                    }.getOrNull()
                }
                .toList()

            val maxInstances = candidates.maxOfOrNull { it.instances } ?: 0
            val decoderCount = candidates.size
            // WARM_SWAP needs a single decoder reporting at least two instances. Instance counts
            // of [1, 1] give decoderCount 2 and maxInstances 1, but the mode stays SINGLE_DECODER
            // with reason hardware-decoder-single-instance.
            val mode = if (candidates.any { it.instances >= 2 }) {
                Mode.WARM_SWAP
            } else {
                Mode.SINGLE_DECODER
            }
            val reason = when {
                decoderCount == 0 -> "no-hardware-decoder-for-format"
                mode == Mode.WARM_SWAP -> "two-hardware-instances-for-format"
                else -> "hardware-decoder-single-instance"
            }
            // All three flags carry the same value: true if any decoder passed every check, false
            // if none did, and null when there was no file source.
            Report(
                mime = normalizedMime,
                width = source?.width ?: 0,
                height = source?.height ?: 0,
                frameRate = source?.frameRate ?: 0.0,
                profile = source?.profile,
                level = source?.level,
                hardwareDecoderCount = decoderCount,
                maxSupportedInstances = maxInstances,
                profileSupported = source?.let { candidates.isNotEmpty() },
                sizeSupported = source?.let { candidates.isNotEmpty() },
                performanceSupported = source?.let { candidates.isNotEmpty() },
                mode = mode,
                reason = reason,
            )
        }.getOrElse {
            Report(
                mime = normalizedMime,
                width = source?.width ?: 0,
                height = source?.height ?: 0,
                frameRate = source?.frameRate ?: 0.0,
                profile = source?.profile,
                level = source?.level,
                reason = "codec-list-unavailable",
            )
        }
    }

    private fun detectSource(file: File): SourceFormat? {
        if (!file.isFile || !file.canRead()) return null
        val extractor = MediaExtractor()
        return runCatching {
            extractor.setDataSource(file.absolutePath)
            // Only the first track whose MIME starts with "video/" is used; later video tracks are
            // ignored.
            val format = (0 until extractor.trackCount)
                .asSequence()
                .map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?: return@runCatching null
            SourceFormat(
                mime = format.getString(MediaFormat.KEY_MIME) ?: return@runCatching null,
                width = format.intOrZero(MediaFormat.KEY_WIDTH),
                height = format.intOrZero(MediaFormat.KEY_HEIGHT),
                frameRate = format.doubleOrZero(MediaFormat.KEY_FRAME_RATE),
                profile = format.intOrNull(MediaFormat.KEY_PROFILE),
                level = format.intOrNull(MediaFormat.KEY_LEVEL),
            )
        }.getOrNull().also {
            // Runs after both success and failure, and any exception from release is swallowed.
            runCatching { extractor.release() }
        }
    }

    private fun SourceFormat.supportsProfile(caps: MediaCodecInfo.CodecCapabilities): Boolean {
        // If the container does not give both a profile and a level, the check passes.
        val requestedProfile = profile ?: return true
        val requestedLevel = level ?: return true
        // The profile must match exactly, and the codec's level for it must be at least the
        // requested constant.
        return caps.profileLevels.any { profileLevel ->
            requestedProfile == profileLevel.profile && profileLevel.level >= requestedLevel
        }
    }

    private fun SourceFormat.supportsSize(caps: MediaCodecInfo.CodecCapabilities): Boolean {
        // An unknown size passes, while a codec without video capabilities fails.
        if (width <= 0 || height <= 0) return true
        val video = caps.videoCapabilities ?: return false
        return runCatching {
            if (frameRate > 0.0) {
                video.areSizeAndRateSupported(width, height, frameRate)
            } else {
                video.isSizeSupported(width, height)
            }
        }.getOrDefault(false)
    }

    private fun SourceFormat.supportsPerformance(caps: MediaCodecInfo.CodecCapabilities): Boolean? {
        // PerformancePoint exists only from Android Q. Every early return yields null, meaning
        // unknown, which neither excludes a codec nor blocks concurrency.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        if (width <= 0 || height <= 0 || frameRate <= 0.0) return null
        val video = caps.videoCapabilities ?: return null
        val points = runCatching { video.supportedPerformancePoints }.getOrNull()
        if (points.isNullOrEmpty()) return null
        // The rate is rounded up, so 29.97 fps is requested as 30.
        val requestedFps = ceil(frameRate).toInt().coerceAtLeast(1)
        val requested = PerformancePoint(width, height, requestedFps)
        return runCatching { points.any { it.covers(requested) } }.getOrDefault(false)
    }

    private fun MediaFormat.intOrZero(key: String): Int = intOrNull(key) ?: 0

    /**
     * Any exception, such as a value stored under another type, yields null.
     */
    private fun MediaFormat.intOrNull(key: String): Int? = runCatching {
        if (containsKey(key)) getInteger(key) else null
    }.getOrNull()

    // Some containers store the frame rate as an integer rather than a float.
    private fun MediaFormat.doubleOrZero(key: String): Double = runCatching {
        // If the key holds an integer, getFloat throws and recoverCatching retries with
        // getInteger, so 30 becomes 30.0. If both throw, the result is 0.0.
        if (containsKey(key)) getFloat(key).toDouble() else 0.0
    }.recoverCatching {
        if (containsKey(key)) getInteger(key).toDouble() else 0.0
    }.getOrDefault(0.0)

    private fun MediaCodecInfo.isHardware(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The codec must be both hardware-accelerated and not software-only; if reading either
            // flag throws, it is treated as software.
            return runCatching { isHardwareAccelerated && !isSoftwareOnly }.getOrDefault(false)
        }
        // Older releases lack the flags, so software codecs are recognised by name.
        val lowerName = name.lowercase()
        // Any name containing one of these substrings is treated as software.
        // "c2.android.avc.decoder" is excluded, while "omx.qcom.video.decoder.avc" passes.
        return !lowerName.contains("google") &&
            !lowerName.contains("software") &&
            !lowerName.contains("c2.android") &&
            !lowerName.contains(".sw")
    }

    /**
     * One is built for each hardware decoder that passed every check, so profileOk and sizeOk are
     * true whenever one exists.
     */
    private data class Candidate(
        val instances: Int,
        val profileOk: Boolean,
        val sizeOk: Boolean,
        val performanceSupported: Boolean?,
    )

    /**
     * A width, height or frame rate missing from the track is 0 or 0.0, and a missing profile or
     * level is null. The support checks treat these values as unknown.
     */
    private data class SourceFormat(
        val mime: String,
        val width: Int,
        val height: Int,
        val frameRate: Double,
        val profile: Int?,
        val level: Int?,
    )
}
