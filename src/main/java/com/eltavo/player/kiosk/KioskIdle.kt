package com.eltavo.player.kiosk

/**
 * Idle-Reset für den Sitzungs-Kiosk: Nach [idleMs] ohne Berührung warnt der Kiosk,
 * [warnMs] später setzt er zurück.
 *
 * **Alle Zeitpunkte werden von außen als [now] (Millisekunden, monoton steigend)
 * übergeben** – die Klasse selbst liest keine Uhr.
 */
class KioskIdle(
    private val idleMs: Long,
    private val warnMs: Long,
) {
    enum class Phase { PASSIVE, ACTIVE, WARNING }

    sealed class Action {
        object None : Action()
        /** Sitzung beginnt (erste Berührung nach passiv). */
        object Started : Action()
        /** Nach einer Warnung wieder aktiv – die Sitzung läuft weiter. */
        object Resumed : Action()
        /** Noch [secondsLeft] Sekunden, dann Reset. */
        data class Warn(val secondsLeft: Int) : Action()
        /** Idle-Zeit abgelaufen, Sitzung zu. */
        object Reset : Action()
    }

    var phase: Phase = Phase.PASSIVE
        private set
    var lastActivityAt: Long = 0L
        private set

    /** True, solange eine Sitzung läuft (aktiv ODER gerade gewarnt). */
    val inSession: Boolean get() = phase != Phase.PASSIVE

    fun onTouch(now: Long): Action {
        lastActivityAt = now
        return when (phase) {
            Phase.PASSIVE -> {
                phase = Phase.ACTIVE
                Action.Started
            }
            Phase.WARNING -> {
                phase = Phase.ACTIVE
                Action.Resumed // KEIN Reset
            }
            Phase.ACTIVE -> Action.None
        }
    }

    /**
     * Aktivität ohne Berührung.
     * Kein Reset – setzt die Idle-Uhr zurück und zieht eine Warnung zurück.
     * No-op ohne laufende Sitzung.
     */
    fun keepAlive(now: Long): Action {
        if (phase == Phase.PASSIVE) return Action.None
        lastActivityAt = now
        return if (phase == Phase.WARNING) {
            phase = Phase.ACTIVE
            Action.Resumed
        } else Action.None
    }

    /** Periodisch aufrufen. Reset-Aktion genau EINMAL beim Übergang in PASSIVE. */
    fun tick(now: Long): Action {
        if (phase == Phase.PASSIVE) return Action.None
        val idle = now - lastActivityAt
        return when {
            idle >= idleMs + warnMs -> {
                phase = Phase.PASSIVE
                Action.Reset
            }
            idle >= idleMs -> {
                phase = Phase.WARNING
                val secondsLeft = ((idleMs + warnMs - idle + 999) / 1000).toInt().coerceAtLeast(1)
                Action.Warn(secondsLeft)
            }
            else -> Action.None
        }
    }

    /** Sitzung von außen beenden. */
    fun end() { phase = Phase.PASSIVE }
}
