package com.eltavo.player.player

/**
 * Days are sorted so blocks with equal days in any order match; a null date becomes empty.
 */
private object BlockSignature : (ScheduleEval.Block) -> CharSequence {
        override fun invoke(b: ScheduleEval.Block) =
            "${b.days.sorted().joinToString(",")}@${b.start}-${b.end}:${b.startDate ?: ""}~${b.endDate ?: ""}"
    }
