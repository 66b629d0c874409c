/*
 * Holds twenty captured values for one deferred zone step and, when run, passes all of them in
 * declared order to zoneLambda3, reached through the ZoneManager type with the captured manager as
 * an ordinary argument.
 */
package com.eltavo.player.player

import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to [ZoneManager.zoneLambda3]. */
class ZoneManagerExternalSyntheticLambda3(
    val flagRef: Ref.BooleanRef,
    val callback: Function0<*>,
    val holder: Ref.ObjectRef<*>,
    val manager: ZoneManager,
    val task: Runnable,
    val target: ZoneTarget,
    val otherHolder: Ref.ObjectRef<*>,
    val consumer: Function1<*, *>,
    val flag: Boolean,
    val zone: Zone,
    val assignments: List<*>,
    val idx: Int,
    val params: FrameLayout.LayoutParams,
    val gen: Int,
    val tx: ZoneManager.ZoneTx,
    val text: String,
    val effect: TransitionEffect,
    val spec: TransitionSpec,
    val firstNumber: Int,
    val secondNumber: Int
) : Runnable {
    /**
     * Adds no checks of its own and runs on whatever thread executes this Runnable.
     */
    override fun run() {
        // Arguments are positional, and holder/otherHolder share a type, as do four Ints, so a
        // reorder would still compile.
        ZoneManager.zoneLambda3(flagRef, callback, holder, manager, task, target, otherHolder, consumer, flag, zone, assignments, idx, params, gen, tx, text, effect, spec, firstNumber, secondNumber)
    }
}
