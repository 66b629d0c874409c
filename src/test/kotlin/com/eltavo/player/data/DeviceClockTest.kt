/*
 * Exercises DeviceUuid's id lookup order and TimeAuthority's clock estimate with Robolectric.
 * NtpResponder serves as a local time server, and ShadowSystemClock moves the elapsed counter. The
 * reset before each test clears their process-wide fields, so each test starts as a fresh process
 * would.
 */
package com.eltavo.player.data

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.eltavo.player.testing.NtpResponder
import com.eltavo.player.testing.reset
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** The hardware id and the trusted clock, both process-wide objects reset before each test. */
@RunWith(RobolectricTestRunner::class)
class DeviceClockTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("remote_display", Context.MODE_PRIVATE)
    /**
     * A fixed epoch-millisecond value that the responder and the stored samples treat as the true
     * time.
     */
    private val trueNow = 1_800_000_000_000L

    @Before
    fun fresh() {
        reset(DeviceUuid, "cached" to null)
        reset(TimeAuthority, "prefs" to null, "offsetMs" to 0L, "lastServerSampleElapsed" to 0L, "source" to "device")
        TimeAuthority.ntpServer = ""
    }

    @Test
    fun hardwareIdIsGeneratedOnceAndPersisted() {
        val id = DeviceUuid.get(context)
        // A generated id is eight upper-case hex digits and is written to hardware_uuid at once.
        assertTrue(id, id.matches(Regex("[0-9A-F]{8}")))
        assertEquals(id, prefs.getString("hardware_uuid", null))
        reset(DeviceUuid, "cached" to null)
        assertEquals("a new process keeps the stored id", id, DeviceUuid.get(context))
    }

    @Test
    fun storedIdWinsAndAnInvalidOneFallsThroughToTheFleetFile() {
        prefs.edit().putString("hardware_uuid", "Panel_01").commit()
        assertEquals("Panel_01", DeviceUuid.get(context))

        reset(DeviceUuid, "cached" to null)
        // An id containing a space and an exclamation mark is rejected, so the lookup moves on to
        // the fleet file, whose trimmed content is kept and stored.
        prefs.edit().putString("hardware_uuid", "bad id!").commit()
        val fleet = File("/sdcard/devowner_uuid.txt")
        // The result of mkdirs is kept so that cleanup removes the directory only if this test
        // made it.
        val made = fleet.parentFile!!.mkdirs()
        try {
            fleet.writeText(" FLEET-42\n")
            assertEquals("FLEET-42", DeviceUuid.get(context))
            assertEquals("FLEET-42", prefs.getString("hardware_uuid", null))
        } finally {
            fleet.delete()
            if (made) fleet.parentFile!!.delete()
        }
    }

    @Test
    fun sntpBackstopSetsTheClockUntilTheServerSpeaks() {
        TimeAuthority.init(context)
        TimeAuthority.ntpServer = "127.0.0.1"
        // use closes the responder after exactly one refresh.
        NtpResponder({ trueNow }).use { TimeAuthority.refreshFromNtp() }
        assertEquals(trueNow.toDouble(), TimeAuthority.now().toDouble(), 2_000.0)
        assertTrue(TimeAuthority.stats(), TimeAuthority.stats().startsWith("source=ntp"))
        assertEquals(trueNow, prefs.getLong("clock_last_ntp_ms", 0))

        // A server time of trueNow plus 60 s with a 400 ms round trip gives an estimate of trueNow
        // plus 60 200 ms, adding half the round trip.
        TimeAuthority.onServerSample(trueNow + 60_000, rttMs = 400)
        NtpResponder({ trueNow }).use { TimeAuthority.refreshFromNtp() }
        assertEquals("a fresh server sample wins", (trueNow + 60_200).toDouble(), TimeAuthority.now().toDouble(), 2_000.0)

        // The elapsed counter moves on eleven minutes, making the server sample old enough for NTP
        // to take over again, as the last refresh shows.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        NtpResponder({ trueNow }, stratum = 0).use { TimeAuthority.refreshFromNtp() }
        assertEquals("an unsynced server is ignored", (trueNow + 60_200).toDouble(), TimeAuthority.now().toDouble(), 2_000.0)
        NtpResponder({ trueNow }).use { TimeAuthority.refreshFromNtp() }
        assertEquals(trueNow.toDouble(), TimeAuthority.now().toDouble(), 2_000.0)
    }

    @Test
    fun initAdvancesThePersistedEstimateAndImplausibleSamplesAreRefused() {
        prefs.edit()
            .putLong("clock_true_at_sample_ms", trueNow)
            .putLong("clock_elapsed_at_sample_ms", SystemClock.elapsedRealtime())
            .commit()
        // The stored sample pairs a true time with the elapsed counter, so 30 s later init
        // projects trueNow plus 30 000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        TimeAuthority.init(context)
        assertEquals((trueNow + 30_000).toDouble(), TimeAuthority.now().toDouble(), 2_000.0)

        val offset = TimeAuthority.observedOffsetMs()
        // A server time of 1 000 ms is far from the estimate, so the offset stays the same and the
        // refusal is counted once.
        TimeAuthority.onServerSample(1_000L, 0)
        assertEquals(offset, TimeAuthority.observedOffsetMs())
        assertEquals(1, TimeAuthority.fallbackCount())
        assertNotEquals(0L, offset)
    }

    @Test
    fun afterARebootThePersistedEstimateFollowsTheDeviceClock() {
        // A boot count of 4 against the sample's 3 marks a reboot, so the elapsed counter no
        // longer applies and the estimate advances by the 600 000 ms wall-clock gap instead.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 4)
        prefs.edit()
            .putLong("clock_true_at_sample_ms", trueNow)
            .putLong("clock_elapsed_at_sample_ms", SystemClock.elapsedRealtime())
            .putLong("clock_wall_at_sample_ms", System.currentTimeMillis() - 600_000)
            .putLong("clock_boot_at_sample", 3)
            .commit()
        TimeAuthority.init(context)
        assertEquals((trueNow + 600_000).toDouble(), TimeAuthority.now().toDouble(), 2_000.0)
    }
}
