package com.evvotec.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Programme

class ChannelItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val windowEnd: Long,
    private val dpPerMs: Float,
    private val laneWidth: Float,
    private val channels: List<MediaEntry>,
    private val windowStart: MutableLongState,
    private val minStart: Long,
    private val maxStart: Long,
    private val now: MutableLongState,
    private val info: MutableState<Pair<MediaEntry, Programme?>?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Every entry in items must be a MediaEntry, or this cast throws.
        val entry = items[index] as MediaEntry
        // Row numbers start at 1. Only the top row gets isFirst, and only while no info panel is
        // open.
        GuideRow(vm, entry, index + 1, now.longValue, windowStart.longValue, windowEnd, dpPerMs, laneWidth,
            index == 0 && info.value == null,
            { programme: Programme? -> info.value = entry to programme },
            { programme: Programme? ->
                // Finished programmes with an archive play as catch-up, everything else plays live
                if (programme != null && programme.end <= now.longValue && programme.hasArchive &&
                    entry.archiveDays > 0
                ) {
                    // The programme must have ended, be archived, and the channel must keep
                    // archive days.
                    vm.playCatchup(entry, programme)
                } else {
                    // Live playback gets the whole channel list plus this row's position.
                    vm.play(Kind.LIVE, channels, index)
                }
            },
            { delta: Long ->
                val coerced = (windowStart.longValue + delta).coerceIn(minStart, maxStart)
                // The shift is clamped to minStart..maxStart. It returns false at a limit, e.g.
                // when windowStart equals maxStart and delta is positive.
                val moved = coerced != windowStart.longValue
                windowStart.longValue = coerced
                moved
            }
        )
    }
}
