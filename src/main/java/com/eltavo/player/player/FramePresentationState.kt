/*
 * Tracks whether a frame is on screen. beginMount keeps HOLDING when content is already shown,
 * markPresented succeeds only from PREPARING or HOLDING, and clear returns the state to EMPTY.
 */
package com.eltavo.player.player

class FramePresentationState {
    enum class State { EMPTY, PREPARING, HOLDING, PRESENTED }

    var state: State = State.EMPTY
        private set
    val hasContentOnScreen: Boolean
        get() = state == State.HOLDING || state == State.PRESENTED

    fun beginMount() {
        state = if (hasContentOnScreen) State.HOLDING else State.PREPARING
    }

    fun markPresented(): Boolean {
        if (state != State.PREPARING && state != State.HOLDING) return false
        state = State.PRESENTED
        return true
    }

    fun clear() {
        state = State.EMPTY
    }
}
