/*
 * A log sink that accepts each message string and discards it.
 */
package com.eltavo.player.player

private object BundleLogSink : (String) -> Unit { override fun invoke(it: String) {} }
