/*
 * A single shared instance can fill any zero-argument callback slot; invoking it changes nothing.
 */
package com.eltavo.player

/** No-op callback. */
private object NoOpCallbackTwo : (() -> Unit) {
    override fun invoke() {}
}
