package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

/**
 * Receives the chosen queue index as its only argument and passes it last to playQueueIndex.
 * queueOpen is captured here too, unlike the next and previous handlers.
 */
internal class PlayQueueIndexAction(
    private val queue: PlayQueue,
    private val enabled: Boolean,
    private val model: AppViewModel,
    private val position: Long,
    private val player: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val focusRequestSeed: MutableIntState,
    private val focusTry: MutableIntState,
    private val queueRequestSeed: MutableIntState,
    private val error: MutableState<AppError?>,
    private val queueFocusTry: MutableIntState,
    private val queueOpen: MutableState<Overlay>,
) : (Int) -> Unit {

    override fun invoke(it: Int) {
        playQueueIndex(queue, enabled, model, position, player, currentItem, focusRequestSeed, focusTry, queueRequestSeed, error, queueFocusTry, queueOpen, it)
    }
}
