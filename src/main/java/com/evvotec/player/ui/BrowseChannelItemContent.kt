/*
 * Draws one numbered channel row for an index. The favorite flag comes from checking whether
 * favoriteKey for the entry is in favorites. The row shows as selected when the entry's id equals
 * lastOpened. Its focus modifier comes from focusFor, using the requesters map and the lastFocused
 * array shared with the caller.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry

/**
 * open takes a list index rather than an entry, so the row's click handler only needs to carry its
 * own index.
 */
internal class BrowseChannelItemContent(
    private val items: List<MediaEntry>,
    private val vm: AppViewModel,
    private val favorites: Set<String>,
    private val kind: Kind,
    private val open: (Int) -> Unit,
    private val requesters: MutableMap<Int, FocusRequester>,
    private val lastFocused: IntArray,
    private val lastOpened: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Row numbers start at one, so index 0 is shown as 1. Each handler is remembered with its
        // own keys, so it is rebuilt only when one of those changes.
        ChannelRow(
            vm = vm,
            modifier = focusFor(requesters, lastFocused, index),
            number = index + 1,
            entry = channel,
            favorite = vm.favoriteKey(kind, channel) in favorites,
            selected = channel.id == lastOpened.value,
            onClick = remember(open, index) { BrowseChannelOpenClick(open, index) },
            onLongClick = remember(vm, kind, channel) { BrowseChannelToggleFavorite(vm, kind, channel) },
        )
    }
}
