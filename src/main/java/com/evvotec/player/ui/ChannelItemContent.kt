/*
 * Builds rows for two lists. Guide rows hand a channel, the shared time and window state, and
 * three callbacks to GuideRow. Those callbacks record the info selection, start catch-up or live
 * playback, and shift the window start within minStart..maxStart. Player channel rows turn a list
 * position into a queue index. They cache the title for that index and mark the current one as
 * both selected and autofocused.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.PlayQueue
import com.evvotec.player.data.Programme

/** One channel row of the TV guide. */
class GuideChannelItemContent(
    private val items: List<MediaEntry>,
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Passes index + 1, one above the list position, and a flag that is true only for the
        // first row while no info is shown.
        GuideRow(vm, entry, index + 1, now.longValue, windowStart.longValue, windowEnd, dpPerMs, laneWidth,
            index == 0 && info.value == null,
            { programme: Programme? -> info.value = entry to programme },
            { programme: Programme? ->
                // Finished programmes with an archive play as catch-up, everything else plays live
                if (programme != null && programme.end <= now.longValue && programme.hasArchive &&
                    entry.archiveDays > 0
                ) {
                    vm.playCatchup(entry, programme)
                } else {
                    // The row's position in items is passed as the position in channels.
                    vm.play(Kind.LIVE, channels, index)
                }
            },
            { delta: Long ->
                val coerced = (windowStart.longValue + delta).coerceIn(minStart, maxStart)
                // Example: a start of 1000, a delta of 500 and a maxStart of 1200 give a coerced
                // start of 1200. The lambda returns true only when the clamped value actually
                // moves the start, so a further push at a bound returns false.
                val moved = coerced != windowStart.longValue
                windowStart.longValue = coerced
                moved
            }
        )
    }
}

/** One channel of the player's channel list; queueIndex is the queue index it shows. */
internal class ChannelItemContent(
    private val items: List<Int>,
    private val current: Int,
    private val onPick: (Int) -> Unit,
    private val queue: PlayQueue,
    private val icon: (Int) -> String?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index is the list position, and queueIndex is the queue index stored there, used for title,
        // icon, pick and selection.
        val queueIndex = items[index]
        // The title is looked up once per queueIndex and kept across recompositions until
        // queueIndex changes.
        val title = remember(queueIndex) {
            queue.item(queueIndex).title
        }
        // The click action is remembered per onPick and queueIndex, so a new one is built only
        // when either of them changes.
        Focusable(
            onClick = remember(onPick, queueIndex) { ChannelPickAction(onPick, queueIndex) },
            modifier = Modifier.fillMaxWidth(),
            selected = queueIndex == current,
            autoFocus = queueIndex == current,
            shape = RoundedCornerShape(8.dp),
        ) {
            // Hands the queue index, the icon lookup and the cached title to ChannelRowContent,
            // and calls its Content with this block's parameter.
            with(ChannelRowContent(queueIndex, icon, title)) { Content(it) }
        }
    }
}
