package com.eltavo.player.service

/** Calls WebSocketService.acquireMulticastLock() and returns its release action. */
private class MulticastLockProvider(private val service: WebSocketService) : () -> (() -> Unit) {
    /**
     * The returned function is the only way to release what this call acquired.
     */
    override fun invoke(): () -> Unit = service.acquireMulticastLock()
}
