package com.eltavo.player.player

/** Transition-slot accounting. Each zone holds at most one slot keyed by zoneId;
 *  losing the slot (interruption, skip, cancel) is a release, so slots cannot
 *  leak. Pure: the caller supplies the GL capacity.
 *
 *  Two pools: a zone is either GL or view-level — never both. GL slots are
 *  capped by [maxGl]; view-level fades share the cap [maxViewFades]. */
class ZoneTransitionBook(val maxGl: Int, val maxViewFades: Int = ZoneTransitionPolicy.MAX_VIEW_FADES) {
    /**
     * serial gives each ticket a distinct identity, and holders are compared by reference, so an
     * older ticket with the same zone and gen never matches.
     */
    class Ticket(val zoneId: String, val gen: Int, val gl: Boolean, val serial: Long)

    private var serial = 0L
    private val active = HashMap<String, Ticket>()

    val glActive: Int get() = active.values.count { it.gl }
    val viewActive: Int get() = active.values.count { !it.gl }
    /**
     * The zone's own GL slot isn't counted against it. With maxGl=2 and zones A and B both on GL,
     * A can re-acquire but C cannot.
     */
    fun glSlotFree(zoneId: String): Boolean = glActive - (if (active[zoneId]?.gl == true) 1 else 0) < maxGl
    fun viewSlotFree(zoneId: String): Boolean = viewActive - (if (active[zoneId]?.gl == false) 1 else 0) < maxViewFades

    /** Acquire the pool matching [gl] for [zoneId], replacing any prior holder of
     *  that zone (its ticket is returned so the caller can finish/cancel it).
     *  null when the requested pool is exhausted. */
    fun acquire(zoneId: String, gen: Int, gl: Boolean): Pair<Ticket, Ticket?>? {
        if (gl) { if (!glSlotFree(zoneId)) return null } else { if (!viewSlotFree(zoneId)) return null }
        // Any earlier ticket is removed before the new one goes in, so a zone never sits in both
        // pools.
        val prev = active.remove(zoneId)
        val t = Ticket(zoneId, gen, gl, ++serial)
        active[zoneId] = t
        return t to prev
    }

    /** Delivery validity for a completion callback carrying [t]: the ticket must
     *  be the zone's CURRENT holder and [currentGen] must equal the gen it was
     *  issued for. A null gen fails. */
    fun isLive(t: Ticket, currentGen: Int?): Boolean =
        active[t.zoneId] === t && currentGen != null && currentGen == t.gen

    /** Release the slot only if [t] is still the holder. False → stale (a newer
     *  transition already owns the zone, or the zone was cancelled/removed). */
    fun release(t: Ticket): Boolean {
        if (active[t.zoneId] !== t) return false
        active.remove(t.zoneId)
        return true
    }

    fun current(zoneId: String): Ticket? = active[zoneId]
    /** Drop a (possibly absent) holder and return it. */
    fun cancelZone(zoneId: String): Ticket? = active.remove(zoneId)
    /**
     * After this, every ticket the caller still holds fails isLive and release.
     */
    fun cancelAll(): List<Ticket> { val all = active.values.toList(); active.clear(); return all }
}
