/*
 * Wraps the list-content call in an object that the lazy list invokes with its scope. It forwards
 * the captured entries, favorites, callbacks and shared focus state to browseContentItems.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Kind

/**
 * requesters, lastFocused and lastOpened are passed on as the same mutable objects, not copies, so
 * any write made through them is shared with whoever created this wrapper.
 */
internal class BrowseChannelListContent(
    private val items: List<MediaEntry>,
    private val viewModel: AppViewModel,
    private val favorites: Set<String>,
    private val kind: Kind,
    private val open: (Int) -> Unit,
    private val requesters: MutableMap<Int, FocusRequester>,
    private val lastFocused: IntArray,
    private val lastOpened: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Arguments follow browseContentItems' own order, with the scope last. The grid variant
        // orders favorites and viewModel differently.
        browseContentItems(items, viewModel, favorites, kind, open, requesters, lastFocused, lastOpened, scope)
    }
}
