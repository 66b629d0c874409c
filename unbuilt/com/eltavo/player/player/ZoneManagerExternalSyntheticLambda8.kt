/*
 * Carries twenty-three captured values, including a File, for one deferred zone step, and when run
 * forwards them unchanged to zoneLambda8, reached through the ZoneManager type with the captured
 * manager as an ordinary argument.
 */
package com.eltavo.player.player

import android.widget.FrameLayout
import java.io.File
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to [ZoneManager.zoneLambda8]. */
class ZoneManagerExternalSyntheticLambda8(
    val target: ZoneTarget,
    val file: File,
    val firstNumber: Int,
    val secondNumber: Int,
    val firstText: String,
    val flag: Boolean,
    val thirdNumber: Int,
    val fourthNumber: Int,
    val secondText: String,
    val manager: ZoneManager,
    val zone: Zone,
    val flagRef: Ref.BooleanRef,
    val callback: Function0<*>,
    val task: Runnable,
    val consumer: Function1<*, *>,
    val assignments: List<*>,
    val idx: Int,
    val params: FrameLayout.LayoutParams,
    val gen: Int,
    val tx: ZoneManager.ZoneTx,
    val thirdText: String,
    val effect: TransitionEffect,
    val spec: TransitionSpec
) : Runnable {
    /**
     * Adds no checks of its own and runs on whatever thread executes this Runnable.
     */
    override fun run() {
        // Positional list holding six Ints and three Strings, so a reorder in zoneLambda8 would
        // compile yet misroute values.
        ZoneManager.zoneLambda8(target, file, firstNumber, secondNumber, firstText, flag, thirdNumber, fourthNumber, secondText, manager, zone, flagRef, callback, task, consumer, assignments, idx, params, gen, tx, thirdText, effect, spec)
    }
}
