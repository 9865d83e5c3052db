/*
 * Callback object that hands its one playlist to the view model's selectPlaylist when invoked.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Playlist

internal class PlaylistSelectAction(
    private val vm: AppViewModel,
    private val p: Playlist,
) : () -> Unit {
    override fun invoke() {
        vm.selectPlaylist(p)
    }
}
