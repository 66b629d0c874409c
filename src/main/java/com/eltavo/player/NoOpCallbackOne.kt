/*
 * One shared singleton serves as a zero-argument callback that has no effect when called.
 */
package com.eltavo.player

/** No-op callback. */
private object NoOpCallbackOne : (() -> Unit) {
    override fun invoke() {}
}
