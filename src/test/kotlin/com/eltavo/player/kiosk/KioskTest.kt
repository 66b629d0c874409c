/*
 * Tests the kiosk logic as plain values. It covers attract-mode config parsing and the clock that
 * starts, wakes and stops attract mode from idle time and minute of day. It also covers the idle
 * session that warns and then resets, an error throttle keyed by reason and host, and the
 * start-page match. Times are millisecond counts and minutes of the day passed into each call, so
 * no real clock is used.
 */
package com.eltavo.player.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KioskTest {
    /**
     * Idle minutes are fractional, the playlist id is padded with spaces, and the quiet window
     * runs from 22:00 across midnight to 6:00.
     */
    private val config = """{"interactive":true,"attract_idle_min":2.9,"attract_playlist_id":" p1 ",
        "attract_quiet_start":"22:00","attract_quiet_end":"6:00"}"""

    @Test
    fun attractModeStartsWhenIdleAndStopsForQuietHours() {
        val cfg = AttractConfig.parse("webpage", config)!!
        // 2.9 minutes becomes 2 whole minutes, so 120 000 ms; the playlist id is trimmed to p1;
        // 22:00 and 6:00 become minutes of the day 1320 and 360.
        assertEquals(AttractConfig(2, 120_000, "p1", 1320, 360), cfg)
        val clock = AttractClock(cfg, now = 0)
        // Minute 720 is noon, outside quiet hours, so only idle time and blocked decide; one
        // millisecond short of 120 000 does nothing.
        assertEquals(AttractClock.Action.NONE, clock.tick(119_999, 720, blocked = false))
        assertEquals(AttractClock.Action.NONE, clock.tick(120_000, 720, blocked = true))
        assertEquals(AttractClock.Action.START, clock.tick(120_000, 720, blocked = false))
        assertEquals(AttractClock.Action.WAKE, clock.touch(130_000))
        assertEquals(AttractClock.Action.NONE, clock.touch(131_000))
        // The touch at 131 000 restarted the idle count, so attract starts again exactly 120 000
        // ms later.
        assertEquals(AttractClock.Action.START, clock.tick(251_000, 720, false))
        assertEquals(AttractClock.Action.STOP, clock.tick(252_000, 23 * 60, false))
        assertEquals("quiet hours hold it off", AttractClock.Action.NONE, clock.tick(999_000, 5 * 60, false))
        // Minute 360 is the quiet end itself, so the window's end is exclusive and attract may
        // start.
        assertEquals(AttractClock.Action.START, clock.tick(999_000, 6 * 60, false))
    }

    @Test
    fun attractConfigRejectsWhatIsNotAnInteractivePageWithAPlaylist() {
        assertNull(AttractConfig.parse("image", config))
        // interactive must be a JSON boolean, less than a minute of idle is refused, and a
        // playlist id that is blank after trimming fails.
        assertNull(AttractConfig.parse("webpage", config.replace("true", "\"true\"")))
        assertNull(AttractConfig.parse("webpage", config.replace("2.9", "0.5")))
        assertNull(AttractConfig.parse("webpage", config.replace(" p1 ", " ")))
        // A numeric string is still read, and it is capped at 1440, a full day of minutes.
        assertEquals(1440, AttractConfig.parse("webpage", config.replace("2.9", "\"5000\""))!!.idleMin)
        // 24:00 is not taken as a time, so the whole quiet window is dropped and never applies.
        val noQuiet = AttractConfig.parse("webpage", config.replace("6:00", "24:00"))!!
        assertNull(noQuiet.quietStart)
        assertFalse(AttractConfig.inQuietHours(noQuiet, 23 * 60))
        val day = AttractConfig(1, 60_000, "p", 600, 720)
        // The window includes its start minute and excludes its end minute.
        assertTrue(AttractConfig.inQuietHours(day, 600))
        assertFalse(AttractConfig.inQuietHours(day, 720))
    }

    @Test
    fun idleSessionWarnsThenResetsOnce() {
        // Idle after 60 s, then a 10 s warning before the reset; no session runs until the first
        // touch.
        val idle = KioskIdle(idleMs = 60_000, warnMs = 10_000)
        assertEquals(KioskIdle.Action.None, idle.tick(1_000_000))
        assertEquals(KioskIdle.Action.Started, idle.onTouch(0))
        assertEquals(KioskIdle.Action.None, idle.tick(59_999))
        assertEquals(KioskIdle.Action.Warn(10), idle.tick(60_000))
        // 500 ms remain at 69 500, and the count rounds up to 1 s.
        assertEquals(KioskIdle.Action.Warn(1), idle.tick(69_500))
        assertEquals(KioskIdle.Action.Resumed, idle.keepAlive(69_600))
        // keepAlive restarted the idle span at 69 600, so the next warning comes 60 000 ms later.
        assertEquals(KioskIdle.Action.Warn(10), idle.tick(129_600))
        assertEquals(KioskIdle.Action.Resumed, idle.onTouch(130_000))
        // 70 000 ms after the last touch, both the idle span and the warning have run out; after
        // the reset, neither tick nor keepAlive starts a new session.
        assertEquals(KioskIdle.Action.Reset, idle.tick(200_000))
        assertFalse(idle.inSession)
        assertEquals(KioskIdle.Action.None, idle.tick(300_000))
        assertEquals(KioskIdle.Action.None, idle.keepAlive(300_000))
    }

    @Test
    fun errorReportsAreThrottledPerReasonAndHost() {
        val throttle = ErrorThrottle(windowMs = 1000)
        // The key is the reason plus the host with case ignored; scheme, path and query play no
        // part, and 999 ms is still inside the 1000 ms window.
        assertTrue(throttle.shouldReport("load", "https://Shop.example/a", 0))
        assertFalse(throttle.shouldReport("load", "http://shop.EXAMPLE/b?q=1", 999))
        assertTrue(throttle.shouldReport("load", "https://other.example/", 999))
        assertTrue(throttle.shouldReport("ssl", "https://shop.example/", 999))
        // Exactly one window after the first report, the same key is let through again.
        assertTrue(throttle.shouldReport("load", "https://shop.example/", 1000))
        assertTrue(throttle.shouldReport("load", null, 0))
        assertFalse("no host shares the null key", throttle.shouldReport("load", "not a url", 10))
    }

    @Test
    fun startPageComparesWithoutFragmentOrCase() {
        // Host and path compare without case and the fragment is dropped; a missing page or
        // about:blank counts as the start page.
        assertTrue(isStartPage("https://Kiosk.example/Home#top", "https://kiosk.example/home"))
        assertTrue(isStartPage(null, "https://kiosk.example/"))
        assertTrue(isStartPage("about:blank", "https://kiosk.example/"))
        assertFalse(isStartPage("https://kiosk.example/menu", "https://kiosk.example/home"))
        // The trailing characters to ignore were emptied, so nothing is trimmed.
        assertFalse(isStartPage("https://kiosk.example/home/", "https://kiosk.example/home"))
    }
}
