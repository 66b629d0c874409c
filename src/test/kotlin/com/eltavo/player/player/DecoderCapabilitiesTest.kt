/*
 * Runs DecoderCapabilities under Robolectric with a fake codec list and a fake media extractor.
 * This checks, without a device, whether a clip can use two hardware AVC decoders at once.
 * decoder() registers one AVC decoder with a chosen instance count and hardware flag. video()
 * writes a dummy file and registers a track of the chosen size for it. clear() resets both shadows
 * after each test, because their registrations are static and would otherwise carry into the next
 * test.
 */
package com.eltavo.player.player

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DecoderCapabilitiesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every decoder advertises sizes up to 1920x1088 and High profile at level 4.1. A 1080p clip
     * fits and a 2160p clip does not.
     */
    private fun decoder(name: String, instances: Int, hardware: Boolean = true) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setString("size-range", "64x64-1920x1088")
            setString("block-size", "16x16")
            setString("blocks-per-second-range", "1-489600")
            setString("frame-rate-range", "1-60")
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(name).setIsEncoder(false).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41
                }))
                .build()
                .also { caps ->
                    // The builder takes no instance count; set it as a device's codec list would.
                    caps.javaClass.getDeclaredField("mMaxSupportedInstances").apply { isAccessible = true }
                        .setInt(caps, instances)
                })
            .build())
    }

    private fun video(width: Int, height: Int): File {
        // The 16 zero bytes only give the extractor a real path to key on; the track format comes
        // from addTrack.
        val file = Files.createTempFile("clip", ".mp4").toFile().apply { writeBytes(ByteArray(16)) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_PROFILE, CodecProfileLevel.AVCProfileHigh)
            // The clip declares High profile at level 4, which is within the decoders' 4.1.
            setInteger(MediaFormat.KEY_LEVEL, CodecProfileLevel.AVCLevel4)
        }, ByteArray(0))
        return file
    }

    @After
    fun clear() {
        ShadowMediaCodecList.reset()
        ShadowMediaExtractor.reset()
    }

    @Test
    fun aDecoderWithTwoInstancesAllowsWarmSwap() {
        decoder("c2.vendor.avc.decoder", instances = 2)
        // The software decoder's 8 instances do not count: hardwareDecoderCount is 1, and the
        // two-instance verdict comes from the vendor decoder alone.
        decoder("c2.android.avc.decoder", instances = 8, hardware = false)
        val report = DecoderCapabilities.inspect(context, video(1920, 1080))
        assertEquals("two-hardware-instances-for-format", report.reason)
        assertEquals(1, report.hardwareDecoderCount)
        assertEquals(1920, report.width)
        assertEquals(DecoderCapabilities.Mode.WARM_SWAP, DecoderCapabilities.policy(report))
        // The MIME string is trimmed and compared without case, so "VIDEO/AVC " still matches the
        // AVC decoder registered above.
        assertTrue(DecoderCapabilities.supportsConcurrentHardwareVideo("VIDEO/AVC "))
    }

    @Test
    fun singleInstancesOversizedVideoAndNonVideoStaySingle() {
        decoder("c2.vendor.avc.decoder", instances = 1)
        // Two hardware decoders with one instance each still count as single-instance. Instances
        // are not added up across decoders.
        decoder("c2.other.avc.decoder", instances = 1)
        assertEquals("hardware-decoder-single-instance",
            DecoderCapabilities.inspect(context, video(1280, 720)).reason)
        // The list is reset so the next case has one decoder with ample instances, isolating the
        // size limit.
        ShadowMediaCodecList.reset()
        decoder("c2.vendor.avc.decoder", instances = 4)
        // 3840x2160 exceeds the 1920x1088 size range, so no hardware decoder qualifies despite its
        // 4 instances.
        val big = DecoderCapabilities.inspect(context, video(3840, 2160))
        assertEquals("no-hardware-decoder-for-format", big.reason)
        assertFalse(DecoderCapabilities.supportsConcurrentHardwareVideo(context, video(3840, 2160)))
        // The file was never created, so its header cannot be read.
        assertEquals("media-header-unreadable",
            DecoderCapabilities.inspect(context, File(context.cacheDir, "none.mp4")).reason)
        assertFalse("not video", DecoderCapabilities.supportsConcurrentHardwareVideo("audio/aac"))
    }
}
