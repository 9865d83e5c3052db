/*
 * Acts as the cleanup for a Compose DisposableEffect that owns an ExoPlayer, saving the playback
 * position before detaching the listener and releasing the player.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.PlayItem

class PlayerDisposable(
    private val exo: ExoPlayer, private val listener: Player.Listener,
    private val live: Boolean, private val vm: AppViewModel,
    private val currentItem: State<PlayItem>,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before release so savePosition can still read the player.
        savePosition(live, exo, vm, currentItem)
        exo.removeListener(listener); exo.release()
    }
}
