package com.eltavo.player.kiosk

/**
 * Tiszta segéd az attract-mode időlogikájához.
 * - Az időt a hívó adja meg, mindig ugyanabban az egységben, mint az `idleMs`.
 * - A `blocked` állapotot a hívó határozza meg; az nem része az időzítésnek.
 */
class AttractClock(
    private val cfg: AttractConfig,
    now: Long = 0L,
) {
    var last: Long = now
        private set
    var active: Boolean = false
        private set

    enum class Action { NONE, START, STOP, WAKE }

    /**
     * Érintés/navigáció: a `last` azonnal frissül. Aktív attract-mode esetén
     * kikapcsol és WAKE-et ad, egyébként NONE.
     */
    fun touch(now: Long): Action {
        // The timestamp moves on every touch, even when inactive, so each touch restarts the idle
        // count.
        last = now
        if (active) {
            active = false
            return Action.WAKE
        }
        return Action.NONE
    }

    /**
     * Időzítés-lépés:
     * 1. nem aktív + nem blocked + nincs csendes idő + idle ≥ idleMs → START.
     * 2. aktív + csendes idő → azonnali STOP.
     */
    fun tick(now: Long, minute: Int, blocked: Boolean): Action =
        if (active) {
            // Stopping also resets last, so a full idleMs must pass again after quiet hours end
            // before the next START.
            if (AttractConfig.inQuietHours(cfg, minute)) { active = false; last = now; Action.STOP }
            else Action.NONE
        } else {
            // blocked only prevents START. An already active mode is not stopped by blocked.
            if (!blocked && !AttractConfig.inQuietHours(cfg, minute) && now - last >= cfg.idleMs) {
                active = true; Action.START
            } else Action.NONE
        }

    /** Kikapcsolja az attract-mode-ot és újraindítja az idle-számlálót. */
    fun reset(now: Long) { last = now; active = false }
}
