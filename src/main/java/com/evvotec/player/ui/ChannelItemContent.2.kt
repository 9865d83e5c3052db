package com.evvotec.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotec.player.data.PlayQueue

internal class ChannelItemContent(
    private val items: List<Int>,
    private val current: Int,
    private val onPick: (Int) -> Unit,
    private val queue: PlayQueue,
    private val icon: (Int) -> String?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index is the list position, and i is the queue index stored there, used for title, icon,
        // pick and selection.
        val i = items[index]
        // The title is read from the queue once per queue index, not on every recomposition.
        val title = remember(i) {
                    queue.item(i).title
                }
        // The current channel is both marked selected and given initial focus.
        Focusable(
            onClick = remember(onPick, i) { ChannelPickAction(onPick, i) },
            modifier = Modifier.fillMaxWidth(),
            selected = i == current,
            requestInitialFocus = i == current,
            shape = RoundedCornerShape(8.dp),
        ) {
            with(ChannelRowContent(i, icon, title)) { Content(it) }
        }
    }
}
