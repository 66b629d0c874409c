/*
 * Tracks byte reservations per key against the free space in the current snapshot, always keeping
 * a floor of space unreserved. tryReserve replaces a key's earlier reservation, while release and
 * clear drop reservations, and all three lock on the instance.
 */
package com.eltavo.player.data

import kotlin.math.max
import kotlin.math.min

/**
 * The default floor is a tenth of total bytes clamped to 512..1024 MiB, so 4 GiB total keeps 512
 * MiB free.
 */
class StorageBudget(
    private val snapshot: () -> StorageSnapshot,
    private val floor: (StorageSnapshot) -> Long = { storage ->
        min(1024L * MIB, max(512L * MIB, storage.totalBytes / 10))
    },
) {
    private val reservations = mutableMapOf<String, Long>()

    @Synchronized
    fun tryReserve(key: String, bytes: Long): Boolean {
        if (bytes <= 0L) return true
        val storage = snapshot()
        if (storage.availableBytes <= 0L || storage.totalBytes <= 0L) return false

        // The key's old amount is removed before the check so that only other keys count against a
        // resize, and it is put back if the request is refused.
        val previous = reservations.remove(key) ?: 0L
        val usableBytes = storage.availableBytes - floor(storage)
        if (bytes > usableBytes - reservations.values.sum()) {
            if (previous > 0L) reservations[key] = previous
            return false
        }
        reservations[key] = bytes
        return true
    }

    @Synchronized
    fun release(key: String) {
        reservations.remove(key)
    }

    @Synchronized
    fun clear() {
        reservations.clear()
    }

    companion object {
        const val MIB = 1024L * 1024L
    }
}
