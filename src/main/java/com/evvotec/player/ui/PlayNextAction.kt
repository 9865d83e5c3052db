package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

/**
 * Same captures as PlayPreviousAction, forwarded to playNextInQueue. Only the State holders can
 * change between calls; enabled and position stay as captured.
 */
class PlayNextAction(
    private val focusRequestSeed: MutableIntState,
    private val queue: PlayQueue,
    private val enabled: Boolean,
    private val model: AppViewModel,
    private val position: Long,
    private val player: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val focusTry: MutableIntState,
    private val queueRequestSeed: MutableIntState,
    private val error: MutableState<AppError?>,
    private val queueFocusTry: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        playNextInQueue(focusRequestSeed, queue, enabled, model, position, player, currentItem, focusTry, queueRequestSeed, error, queueFocusTry)
    }
}
