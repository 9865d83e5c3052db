package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

/**
 * Forwards to advanceQueue. enabled and position are fixed when this is built. The State holders
 * are shared, so changes to them are seen when it is called.
 */
class AdvanceQueueAction(
    private val enabled: Boolean,
    private val queue: PlayQueue,
    private val model: AppViewModel,
    private val focusRequestSeed: MutableIntState,
    private val position: Long,
    private val player: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val focusTry: MutableIntState,
    private val queueRequestSeed: MutableIntState,
    private val error: MutableState<AppError?>,
    private val queueFocusTry: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        advanceQueue(enabled, queue, model, focusRequestSeed, position, player, currentItem, focusTry, queueRequestSeed, error, queueFocusTry)
    }
}
