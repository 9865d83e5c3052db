/*
 * Lets a class instance stand where DisposableEffect expects its effect lambda, with every
 * captured value fixed when the instance is built. The state holders are the same objects
 * PlayerScreen reads, so the listener that playerDisposableEffect registers on the player updates
 * exactly what the screen draws. The returned result carries the cleanup that runs when the effect
 * leaves.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.Tracks
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue
import kotlinx.coroutines.CoroutineScope

/**
 * Body for a DisposableEffect. It hands the captured player, state holders and coroutine scope,
 * together with the effect scope, to playerDisposableEffect. Whatever that returns is passed back
 * unchanged.
 */
class PlayerListenerEffect(
    private val exo: ExoPlayer,
    private val live: Boolean,
    private val vm: AppViewModel,
    private val playlistId: Long,
    private val queue: PlayQueue,
    private val index: MutableIntState,
    private val attempt: MutableIntState,
    private val buffering: MutableState<Boolean>,
    private val failures: MutableIntState,
    private val currentVariants: State<List<Pair<String, String>>>,
    private val currentItem: State<PlayItem>,
    private val error: MutableState<AppError?>,
    private val overlayTick: MutableIntState,
    private val playing: MutableState<Boolean>,
    private val tracks: MutableState<Tracks>,
    private val scope: CoroutineScope,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Called by the Compose runtime when the effect enters; a new instance built on recomposition
     * is not run again while its key, the player, stays the same.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // The effect scope goes last so playerDisposableEffect can build the result.
        return playerDisposableEffect(exo, live, vm, playlistId, queue, index, attempt, buffering, failures, currentVariants, currentItem, error, overlayTick, playing, tracks, scope, disposableEffectScope)
    }
}
