package com.eltavo.player.service

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Single-flight guard for OTA checks: at most one holder owns the gate at a
 * time. It also remembers when an install was last launched, so callers can
 * tell whether they are inside the post-install settle window.
 */
class OtaCheckGate {

    companion object {
        const val FORCED_WAIT_MS = 5 * 60 * 1000L
        const val INSTALL_SETTLE_MS = 2 * 60 * 1000L

        /** Process-wide instance. */
        val shared = OtaCheckGate()
    }

    private val lock = ReentrantLock()

    @Volatile
    private var installLaunchedAt: Long = 0

    /**
     * Claim the gate. A [forced] caller waits up to [waitMs] for it;
     * otherwise the call declines immediately when the gate is taken.
     */
    fun enter(forced: Boolean, waitMs: Long = FORCED_WAIT_MS): Boolean {
        // A forced caller may get false after waitMs, or InterruptedException if interrupted while
        // waiting. The lock is reentrant, so a thread that already holds it succeeds again and
        // needs one exit per enter.
        return if (forced) lock.tryLock(waitMs, TimeUnit.MILLISECONDS) else lock.tryLock()
    }

    fun exit() {
        // Calling exit after a failed enter, or from a thread that does not hold the gate, does
        // nothing instead of throwing.
        if (lock.isHeldByCurrentThread) lock.unlock()
    }

    /** True while any holder owns the gate. */
    val busy: Boolean get() = lock.isLocked

    /**
     * True when an install launch was recorded and [now] lies less than
     * [windowMs] after it.
     */
    fun installJustLaunched(now: Long, windowMs: Long = INSTALL_SETTLE_MS): Boolean {
        // Read the volatile once so both checks use the same value. Zero means no launch was
        // recorded.
        val t = installLaunchedAt
        // A negative gap, with now before the launch, gives false. The window excludes its end:
        // launch 1000, window 120000, now 121000 gives false.
        return t > 0 && (now - t) in 0 until windowMs
    }

    /** Record the time an install was launched. */
    fun noteInstallLaunched(now: Long) {
        installLaunchedAt = now
    }
}
