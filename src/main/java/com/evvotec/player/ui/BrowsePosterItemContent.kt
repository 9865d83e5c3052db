/*
 * Draws one poster card for an index of a lazy grid. The favorite flag comes from checking whether
 * favoriteKey for the entry is in favorites. The card shows as selected when the entry's id equals
 * lastOpened. Its focus modifier comes from focusFor, using the requesters map and lastFocused
 * array shared with the caller.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry

internal class BrowsePosterItemContent(
    private val items: List<MediaEntry>,
    private val favorites: Set<String>,
    private val vm: AppViewModel,
    private val kind: Kind,
    private val open: (Int) -> Unit,
    private val requesters: MutableMap<Int, FocusRequester>,
    private val lastFocused: IntArray,
    private val lastOpened: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val poster = items[index]
        // A click passes the index to open. A long click gets the entry itself, and each handler
        // is remembered only until its keys change.
        PosterCard(
            modifier = focusFor(requesters, lastFocused, index),
            entry = poster,
            favorite = vm.favoriteKey(kind, poster) in favorites,
            selected = poster.id == lastOpened.value,
            onClick = remember(open, index) { BrowsePosterOpenClick(open, index) },
            onLongClick = remember(vm, kind, poster) { BrowsePosterToggleFavorite(vm, kind, poster) },
        )
    }
}
