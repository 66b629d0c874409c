package com.eltavo.player.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The one true clock for the backlight schedule.
 *
 * The device clock may be wrong, so this asks a network time source directly
 * and corrects for the measured offset. Two sources:
 *
 *  1. [onServerSample] — the display server's own clock, as reported by the caller.
 *  2. SNTP — a tiny self-contained client, used only when a host is configured
 *     and the server has not supplied time recently.
 *
 * The estimate is `trueNow = System.currentTimeMillis() + offset`. The last good
 * sample is persisted so a panel that boots without network can still derive an
 * offset from it, and it is re-derived whenever network time is available.
 */
object TimeAuthority {
    private const val TAG = "TimeAuthority"
    private const val PREFS = "remote_display"
    private const val K_TRUE_AT_SAMPLE = "clock_true_at_sample_ms"
    private const val K_ELAPSED_AT_SAMPLE = "clock_elapsed_at_sample_ms"
    private const val K_WALL_AT_SAMPLE = "clock_wall_at_sample_ms"
    private const val K_BOOT_AT_SAMPLE = "clock_boot_at_sample"
    private const val K_LAST_NTP = "clock_last_ntp_ms"
    private const val K_LAST_SERVER = "clock_last_server_ms"
    private const val K_SOURCE = "clock_source"
    private const val K_FALLBACKS = "clock_fallback_count"

    /** A wall-clock sanity floor: epoch ms for 2023-11-14T22:13:20Z. */
    private const val SANE_FLOOR_MS = 1_700_000_000_000L

    /** How often the directly-configured NTP backstop re-queries. */
    private const val NTP_REFRESH_MS = 15 * 60 * 1000L

    /**
     * Added to the device clock; a positive value means the device clock runs behind the true
     * time.
     */
    @Volatile private var offsetMs: Long = 0L

    @Volatile private var source: String = "device"

    /** Last time the content server authoritatively told us the time (elapsedRealtime). */
    @Volatile private var lastServerSampleElapsed: Long = 0L

    /** Directly-configured NTP host — optional, only a last-resort backstop. */
    @Volatile
    var ntpServer: String = ""

    private var prefs: SharedPreferences? = null

    @Volatile private var started: Boolean = false

    /** The platform's boot count, read by init; -1 where it has none. */
    @Volatile private var bootCount: Long = -1L

    private val ntpExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "time-authority-ntp").apply { isDaemon = true }
    }

    /** Load the persisted offset estimate. Safe to call repeatedly. */
    fun init(context: Context) {
        // Only the first call loads the persisted state; later calls return here, so the offset is
        // never re-derived from prefs.
        if (prefs != null) return
        prefs = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }.getOrNull()
        bootCount = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).toLong()
        }.getOrDefault(-1L)
        val p = prefs
        val trueAtSample = p?.getLong(K_TRUE_AT_SAMPLE, 0L) ?: 0L
        val elapsedAtSample = p?.getLong(K_ELAPSED_AT_SAMPLE, 0L) ?: 0L
        // Both stored values default to 0 when never written, so a panel that has never sampled
        // keeps offset 0 and source "device".
        if (trueAtSample >= SANE_FLOOR_MS && elapsedAtSample > 0L) {
            // Advance a plausible "now" using the monotonic clock since we sampled. That clock
            // restarts from zero at boot, so after a reboot the device clock's advance is used.
            val elapsedNow = SystemClock.elapsedRealtime()
            val sameBoot = elapsedNow >= elapsedAtSample && p?.getLong(K_BOOT_AT_SAMPLE, -1L) == bootCount
            val wallAtSample = p?.getLong(K_WALL_AT_SAMPLE, 0L) ?: 0L
            val elapsedSince = if (sameBoot) elapsedNow - elapsedAtSample
            else if (wallAtSample > 0L) (System.currentTimeMillis() - wallAtSample).coerceAtLeast(0L) else 0L
            applyEstimate(trueAtSample + elapsedSince, "persisted")
        }
        Log.i(TAG, "init: ${stats()}")
    }

    /**
     * Record a time sample received from the content server.
     *
     * @param serverNowMs the server's clock (epoch ms) at the moment it answered.
     * @param rttMs       the round-trip time the request took; the server's clock
     *                    is assumed to have been read roughly half-way back.
     */
    fun onServerSample(serverNowMs: Long, rttMs: Long) {
        if (serverNowMs <= 0L) return
        // Adds half the round trip. Example: server 1_700_000_000_000, rtt 300 gives
        // 1_700_000_000_150.
        val trueNow = serverNowMs + (rttMs.coerceAtLeast(0L) / 2)
        // This stamp, not the persisted prefs, is what serverFresh() checks. A rejected sample
        // leaves it, so the SNTP backstop still runs.
        if (applySample(trueNow, "server")) lastServerSampleElapsed = SystemClock.elapsedRealtime()
        put(K_LAST_SERVER, serverNowMs)
    }

    /** True if the server has authoritatively supplied time within [maxAgeMs]. */
    fun serverFresh(maxAgeMs: Long = 10 * 60 * 1000L): Boolean =
        lastServerSampleElapsed > 0L &&
            (SystemClock.elapsedRealtime() - lastServerSampleElapsed) < maxAgeMs

    /** The corrected "now" the whole backlight schedule keys off. */
    fun now(): Long = System.currentTimeMillis() + offsetMs

    fun observedOffsetMs(): Long = offsetMs

    fun stats(): String = "source=$source offset=${offsetMs}ms fallbacks=${fallbackCount()}"

    fun fallbackCount(): Int = runCatching { prefs?.getInt(K_FALLBACKS, 0) ?: 0 }.getOrDefault(0)

    /**
     * Start the directly-configured NTP backstop loop; idempotent. The loop only
     * queries a host if one is set AND the server has not provided a fresh
     * sample recently.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        init(context)
        // The first query runs after 20 s, and each later one 900 s after the previous one
        // finishes, so slow queries never overlap.
        ntpExecutor.scheduleWithFixedDelay(::refreshFromNtp, 20, NTP_REFRESH_MS / 1000L, TimeUnit.SECONDS)
    }

    /** One SNTP sample against [ntpServer]. No-op when unset or time is already fresh. */
    fun refreshFromNtp() {
        val server = ntpServer
        if (server.isBlank()) return
        // A fresh content-server sample takes priority, so SNTP only fills gaps longer than ten
        // minutes.
        if (serverFresh()) return // content server time is fresh
        val trueNow = Sntp.query(server, timeoutMs = 3_000)
        if (trueNow == null) {
            Log.d(TAG, "ntp: no answer from $server")
            return
        }
        applySample(trueNow, "ntp")
        put(K_LAST_NTP, trueNow)
    }

    /**
     * Install a fresh estimate, but keep the last good one whenever a sample is
     * implausible (earlier than the sanity floor). Returns false for such a sample.
     */
    private fun applySample(trueNowMs: Long, src: String): Boolean {
        if (trueNowMs < SANE_FLOOR_MS) {
            Log.w(TAG, "ignoring $src sample with implausible time ($trueNowMs)")
            countFallback()
            return false
        }
        // The offset is computed from the wall clock at this moment, so later device clock jumps
        // shift now() by the same amount.
        offsetMs = trueNowMs - System.currentTimeMillis()
        source = src
        // The true time is stored with elapsedRealtime, the device clock and the boot count, so
        // init can advance it on the next launch.
        persist(trueNowMs)
        return true
    }

    /** Re-point the offset from a persisted estimate, without persisting it again. */
    private fun applyEstimate(trueNowMs: Long, src: String) {
        if (trueNowMs < SANE_FLOOR_MS) {
            Log.w(TAG, "no sane clock available (estimate $trueNowMs); leaving the device clock as-is")
            source = "device"
            countFallback()
            return
        }
        offsetMs = trueNowMs - System.currentTimeMillis()
        source = src
    }

    private fun persist(trueNowMs: Long) {
        put(K_TRUE_AT_SAMPLE, trueNowMs)
        put(K_ELAPSED_AT_SAMPLE, SystemClock.elapsedRealtime())
        put(K_WALL_AT_SAMPLE, System.currentTimeMillis())
        put(K_BOOT_AT_SAMPLE, bootCount)
        putStr(K_SOURCE, source)
    }

    private fun countFallback() {
        // Without prefs (init not yet run, or it failed) fallbacks go uncounted.
        val p = prefs ?: return
        // Read and increment are separate operations, so concurrent fallbacks can lose a count.
        runCatching { p.edit().putInt(K_FALLBACKS, p.getInt(K_FALLBACKS, 0) + 1).apply() }
    }

    private fun put(key: String, value: Long) {
        runCatching { prefs?.edit()?.putLong(key, value)?.apply() }
    }

    private fun putStr(key: String, value: String) {
        runCatching { prefs?.edit()?.putString(key, value)?.apply() }
    }

    /** Minimal blocking SNTP client — returns epoch ms or null. */
    private object Sntp {
        private const val NTP_EPOCH_DELTA_S = 2_208_988_800L // seconds from 1900-01-01 to 1970-01-01

        fun query(host: String, timeoutMs: Int): Long? {
            var socket: DatagramSocket? = null
            // The socket is held outside the block so it is closed on every path, including
            // exceptions and early null returns.
            return runCatching {
                val buf = ByteArray(48)
                buf[0] = 0x1B // LI=0, VN=3, Mode=3 (client)
                val address = InetAddress.getByName(host)
                val s = DatagramSocket().apply { soTimeout = timeoutMs }
                socket = s
                val sent = SystemClock.elapsedRealtime()
                // Port 123 is the standard NTP port. The socket timeout makes receive() throw
                // instead of blocking forever, and that exception is caught below as a null
                // result.
                s.send(DatagramPacket(buf, buf.size, address, 123))
                val reply = DatagramPacket(ByteArray(48), 48)
                s.receive(reply)
                val received = SystemClock.elapsedRealtime()

                val d = reply.data
                val mode = d[0].toInt() and 0x07
                // Mode 4 is a server reply and mode 5 is a broadcast reply; anything else is not a
                // usable answer.
                if (mode != 4 && mode != 5) return@runCatching null // not a server reply
                val stratum = d[1].toInt() and 0xFF
                if (stratum == 0 || stratum > 15) return@runCatching null // kiss-o'-death / unsynced

                // Transmit Timestamp seconds (bytes 40–43) + fraction (44–47).
                val txSec = ((d[40].toLong() and 0xFF) shl 24) or ((d[41].toLong() and 0xFF) shl 16) or
                    ((d[42].toLong() and 0xFF) shl 8) or (d[43].toLong() and 0xFF)
                // A zero transmit timestamp means the server sent no time.
                if (txSec == 0L) return@runCatching null
                val txFrac = ((d[44].toLong() and 0xFF) shl 24) or ((d[45].toLong() and 0xFF) shl 16) or
                    ((d[46].toLong() and 0xFF) shl 8) or (d[47].toLong() and 0xFF)
                // Rejects seconds before the Unix epoch, which would give a negative ms value.
                // Timestamps after the 32-bit NTP era wraps also fall here and are rejected.
                if (txSec < NTP_EPOCH_DELTA_S) return@runCatching null

                // The fraction is in units of 2^-32 s. Example: txFrac 0x80000000 adds 500 ms.
                val serverEpochMs = (txSec - NTP_EPOCH_DELTA_S) * 1000L + (txFrac * 1000L) / (1L shl 32)
                // The server's Tx is stamped mid-flight; shift by half the local round-trip.
                val halfRttMs = (received - sent).coerceAtLeast(0L) / 2
                serverEpochMs + halfRttMs
            }.getOrElse {
                Log.d(TAG, "ntp query failed: ${it.message}")
                null
            }.also { socket?.close() }
        }
    }
}
