/*
 * Effect cleanup that removes this item's focus requester from the shared map.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

internal class RequesterDisposable(private val requesters: MutableMap<Int, FocusRequester>, private val index: Int, private val fr: FocusRequester) : DisposableEffectResult {
    override fun dispose() {
        // The identity check means a newer requester registered for the same index is left in
        // place.
        if (requesters[index] === fr) requesters.remove(index)
    }
}
