package com.evvotec.player.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.PlayQueue
import kotlinx.coroutines.CoroutineScope

/**
 * Body for a DisposableEffect. It hands the captured player, state holders and coroutine scope,
 * together with the effect scope, to playerDisposableEffect. Whatever that returns is passed back
 * unchanged.
 */
class PlayerScreenLambda22(
    private val player: ExoPlayer,
    private val enabled: Boolean,
    private val model: AppViewModel,
    private val position: Long,
    private val queue: PlayQueue,
    private val focusRequestSeed: MutableIntState,
    private val queueRequestSeed: MutableIntState,
    private val visible: MutableState<Boolean>,
    private val focusTry: MutableIntState,
    private val playing: State<Boolean>,
    private val buffering: State<Boolean>,
    private val ended: MutableState<String>,
    private val queueFocusTry: MutableIntState,
    private val queueOpen: MutableState<Boolean>,
    private val audioOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
) : (DisposableEffectScope) -> Any? {

    override fun invoke(disposableEffectScope: DisposableEffectScope): Any? {
        return playerDisposableEffect(player, enabled, model, position, queue, focusRequestSeed, queueRequestSeed, visible, focusTry, playing, buffering, ended, queueFocusTry, queueOpen, audioOpen, scope, disposableEffectScope)
    }
}
