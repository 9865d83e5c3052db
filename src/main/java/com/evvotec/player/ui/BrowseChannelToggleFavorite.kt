/*
 * Click handler that asks the view model to toggle favorite status for one entry of the captured
 * kind.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry

internal class BrowseChannelToggleFavorite(private val vm: AppViewModel, private val kind: Kind, private val entry: MediaEntry) : Function0<Unit> {
    override fun invoke() {
        vm.toggleFavorite(kind, entry)
    }
}
