/*
 * Four one-line wrappers, each passing its tag and message unchanged to the Log method of the same
 * letter.
 */
package com.eltavo.player.util

import android.util.Log

/** The player's log calls, written to [android.util.Log]. */
object DebugLog {
    fun i(tag: String, message: String) { Log.i(tag, message) }
    fun w(tag: String, message: String) { Log.w(tag, message) }
    fun e(tag: String, message: String) { Log.e(tag, message) }
    fun v(tag: String, message: String) { Log.v(tag, message) }
}
