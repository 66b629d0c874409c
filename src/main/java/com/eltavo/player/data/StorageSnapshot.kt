/*
 * Holds the free and total byte counts of storage at one moment.
 */
package com.eltavo.player.data

data class StorageSnapshot(
    val availableBytes: Long,
    val totalBytes: Long,
)
