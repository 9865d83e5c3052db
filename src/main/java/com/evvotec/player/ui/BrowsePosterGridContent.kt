/*
 * Wraps the grid-content call in an object that the lazy grid invokes with its scope. It forwards
 * the captured entries, favorites, callbacks and shared focus state to browseContentGridItems.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Kind

/**
 * The map, IntArray and MutableState are handed on as the same objects, so writes made through
 * them reach whoever created this wrapper.
 */
internal class BrowsePosterGridContent(
    private val items: List<MediaEntry>,
    private val favorites: Set<String>,
    private val viewModel: AppViewModel,
    private val kind: Kind,
    private val open: (Int) -> Unit,
    private val requesters: MutableMap<Int, FocusRequester>,
    private val lastFocused: IntArray,
    private val lastOpened: MutableState<String?>,
) : Function1<LazyGridScope, Unit> {
    override fun invoke(scope: LazyGridScope) {
        // Arguments follow browseContentGridItems' order, where favorites comes before
        // viewModel, unlike the list variant.
        browseContentGridItems(items, favorites, viewModel, kind, open, requesters, lastFocused, lastOpened, scope)
    }
}
