/*
 * Action that does nothing when invoked, for places that need a () -> Unit.
 */
package com.eltavo.player.service

/** No-op action. */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
