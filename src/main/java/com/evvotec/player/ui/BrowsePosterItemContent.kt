package com.evvotec.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry

/**
 * One poster cell in the grid. The same favorite lookup and last-opened marking are used as for
 * channel rows.
 */
internal class BrowsePosterItemContent(
    private val items: List<MediaEntry>,
    private val favorites: Set<String>,
    private val vm: AppViewModel,
    private val kind: Kind,
    private val open: (Int) -> Unit,
    private val requesters: Map<String, FocusRequester>,
    private val lastFocused: IntArray,
    private val lastOpened: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val poster = items[index]
        PosterCard(
            modifier = focusFor(requesters, lastFocused, index),
            entry = poster,
            isFav = vm.favoriteKey(kind, poster) in favorites,
            played = poster.id == lastOpened.value,
            onOpen = remember(open, index) { OpenPosterAction(open, index) },
            onFavorite = remember(vm, kind, poster) { PosterFavoriteAction(vm, kind, poster) },
        )
    }
}
