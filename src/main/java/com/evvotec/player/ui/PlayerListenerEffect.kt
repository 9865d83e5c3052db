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
    private val player: ExoPlayer,
    private val enabled: Boolean,
    private val model: AppViewModel,
    private val position: Long,
    private val queue: PlayQueue,
    private val focusRequestSeed: MutableIntState,
    private val queueRequestSeed: MutableIntState,
    private val buffering: MutableState<Boolean>,
    private val focusTry: MutableIntState,
    private val currentVariants: State<List<Pair<String, String>>>,
    private val currentItem: State<PlayItem>,
    private val error: MutableState<AppError?>,
    private val queueFocusTry: MutableIntState,
    private val playing: MutableState<Boolean>,
    private val tracks: MutableState<Tracks>,
    private val scope: CoroutineScope,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        return playerDisposableEffect(player, enabled, model, position, queue, focusRequestSeed, queueRequestSeed, buffering, focusTry, currentVariants, currentItem, error, queueFocusTry, playing, tracks, scope, disposableEffectScope)
    }
}
