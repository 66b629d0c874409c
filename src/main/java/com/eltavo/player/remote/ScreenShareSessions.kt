package com.eltavo.player.remote

import java.util.LinkedHashMap

/**
 * The multi-publisher roster + layout for concurrent screen-shares.
 *
 * Order is insertion order = joined-first, so [visibleIds] and [audioId] are derived
 * from the joined order together with the current [layout].
 */
class ScreenShareSessions<R : Any> {
    private val byId = LinkedHashMap<String, R>()

    var layout: ScreenShareProtocol.Layout = ScreenShareProtocol.Layout.NONE

    val order: List<String> get() = byId.keys.toList()
    fun isEmpty(): Boolean = byId.isEmpty()
    val size: Int get() = byId.size
    fun contains(id: String) = byId.containsKey(id)
    fun get(id: String): R? = byId[id]
    /**
     * A snapshot, so callers may stop or remove sessions while iterating without touching the map.
     */
    fun entries(): List<Pair<String, R>> = byId.entries.map { it.key to it.value }

    /** Registers a new active share. Returns the sessions that were removed to make room
     *  and must be stopped. A duplicate id keeps the existing slot (nothing to stop). */
    fun add(id: String, value: R): List<R> {
        // Returning early leaves the first registration in place; the caller keeps its own value
        // and nothing is stopped.
        if (id in byId) return emptyList()
        val out = ArrayList<R>()
        for (r in ScreenShareProtocol.toReplace(order)) {
            // Evictions happen before the insert, so the new id is never among the removed and
            // lands last in the joined order.
            byId.remove(r)?.let { out.add(it) }
        }
        byId[id] = value
        return out
    }

    /** Drops [value] if still the active one for [id]; returns whether it was. A
     *  session replaced after it started (or a duplicate) is neither removed nor stops
     *  the newer slot. An empty roster resets the layout. */
    fun ended(id: String, value: R): Boolean {
        // Identity comparison, so a stale session ending after its id was reused cannot remove the
        // newer slot.
        if (byId[id] !== value) return false
        byId.remove(id)
        if (byId.isEmpty()) layout = ScreenShareProtocol.Layout.NONE
        return true
    }

    /** The sessions an inbound stop targets: just [stopId]'s if given, otherwise (a
     *  stop with no id) everything. */
    fun stopTargets(stopId: String?): List<R> =
        if (!stopId.isNullOrEmpty()) listOfNotNull(byId[stopId]) else byId.values.toList()

    fun visibleIds(): List<String> = ScreenShareProtocol.visibleIds(order, layout)
    fun audioId(suppressed: Boolean = false): String? =
        ScreenShareProtocol.audioId(order, layout, suppressed)
}
