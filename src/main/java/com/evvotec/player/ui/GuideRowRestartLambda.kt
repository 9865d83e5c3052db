package com.evvotec.player.ui

import androidx.compose.runtime.Composer
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Programme

class GuideRowRestartLambda(
    val viewModel: AppViewModel,
    val entry: MediaEntry,
    val index: Int,
    val now: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val dpPerMs: Float,
    val laneWidth: Float,
    val isFirst: Boolean,
    val onInfo: (Programme?) -> Unit,
    val onPlay: (Programme?) -> Unit,
    val onWindowShift: (Long) -> Boolean,
    val `$changed`: Int,
    val `$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Rebuilds GuideRow from the captured arguments. The incoming changed value is not used;
        // the captured flags are passed with their lowest bit set.
        GuideRow(viewModel, entry, index, now, windowStart, windowEnd,
                dpPerMs, laneWidth, isFirst, onInfo, onPlay, onWindowShift, composer, `$changed` or 1,
                `$default`)
    }
}
