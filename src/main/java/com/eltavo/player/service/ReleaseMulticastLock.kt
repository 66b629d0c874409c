package com.eltavo.player.service

import android.net.wifi.WifiManager

/** Releases the MulticastLock; safe to call when not held. */
private class ReleaseMulticastLock(
    private val lock: WifiManager.MulticastLock
) : () -> Unit {
    override fun invoke() {
        // Any Throwable from checking or releasing is swallowed, so invoking this twice or after
        // the lock was freed elsewhere never throws.
        try { if (lock.isHeld) lock.release() } catch (_: Throwable) {}
    }
}
