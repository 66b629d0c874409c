package com.eltavo.player.player

import org.json.JSONObject

/**
 * Pure "account suspended" state machine — the single decision for the player's
 * "stop showing content on a payment event and display the message instead, until
 * a good state comes back" requirement.
 *
 * Kept free of Android so it can be driven deterministically; state lives in a
 * [Store].
 */
class SuspendGate(private val store: Store) {

    /** Tiny persistence surface so the gate is testable without Android. */
    interface Store {
        var suspended: Boolean
        var suspendedMessage: String
    }

    /** What an inbound payload means for the player. */
    enum class Transition { NONE, ENTER, STAY, EXIT }

    /** Play gates + caution-card gates + suspended-correctness hooks all read this. */
    fun isSuspended(): Boolean = store.suspended
    fun mayPlay(): Boolean = !store.suspended
    fun mayShowOverlay(): Boolean = !store.suspended
    fun mayHideCard(): Boolean = !store.suspended
    fun mayLogPlayStart(): Boolean = !store.suspended

    /**
     * Rendered suspended-card block: the stored message, or [DEFAULT_CARD] when
     * none is stored.
     */
    val cardText: String
        get() = store.suspendedMessage.ifEmpty { DEFAULT_CARD }

    /**
     * Apply an inbound suspend payload to the persisted state, return the edge.
     */
    fun onPayload(data: JSONObject): Transition {
        // Read before any write so the edge (ENTER vs STAY) reflects the state prior to this
        // payload.
        val wasSuspended = store.suspended
        return if (isSuspendedPayload(data)) {
            val text = cardTextOf(data)
            // Each field is written only when it changes, so repeated identical payloads cause no
            // store writes.
            if (!wasSuspended) store.suspended = true
            if (store.suspendedMessage != text) store.suspendedMessage = text
            // A suspended payload while already suspended yields STAY even if the message text
            // changed.
            if (wasSuspended) Transition.STAY else Transition.ENTER
        } else if (wasSuspended) {
            // Any payload without suspended:true ends a suspension, whatever else it carries.
            store.suspended = false
            store.suspendedMessage = ""
            Transition.EXIT
        } else {
            Transition.NONE
        }
    }

    /** Clear the suspended state silently (no auto-play). */
    fun clear() {
        // Unlike onPayload, this reports no EXIT edge, so callers do not react as to a resume.
        if (store.suspended) store.suspended = false
        if (store.suspendedMessage.isNotEmpty()) store.suspendedMessage = ""
    }

    companion object {
        const val DEFAULT_MESSAGE = "Account Suspended"
        const val DEFAULT_DETAIL = "Please upgrade your plan."
        const val DEFAULT_CARD = "$DEFAULT_MESSAGE\n$DEFAULT_DETAIL"

        /** A payload means suspended when it carries an explicit `suspended:true`. */
        fun isSuspendedPayload(data: JSONObject): Boolean = data.optBoolean("suspended", false)

        /** Extract/normalise the card text, falling back to the defaults. */
        fun cardTextOf(data: JSONObject): String {
            // A JSON null is treated like a missing key, so it falls back to the default rather
            // than becoming the text "null".
            val msg = if (data.isNull("message")) "" else data.optString("message", "")
            val detail = if (data.isNull("detail")) "" else data.optString("detail", "")
            val m = msg.ifEmpty { DEFAULT_MESSAGE }
            val d = detail.ifEmpty { DEFAULT_DETAIL }
            // Message and detail are each defaulted on their own; for example a payload with only
            // a message still gets DEFAULT_DETAIL on the second line.
            return "$m\n$d"
        }
    }
}
