package com.eltavo.player.testing

/** Puts private fields of a process-wide object back to [values], so tests don't depend on order. */
fun reset(target: Any, vararg values: Pair<String, Any?>) {
    for ((name, value) in values) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
