package com.eltavo.player.player

/** A zone's transition setting: the effects it may use; none means cut. */
data class TransitionSpec(val effects: List<String>)
