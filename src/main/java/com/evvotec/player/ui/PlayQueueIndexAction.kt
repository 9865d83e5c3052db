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
 * overlay is captured here too, unlike the next and previous handlers.
 */
internal class PlayQueueIndexAction(
    private val queue: PlayQueue,
    private val live: Boolean,
    private val vm: AppViewModel,
    private val playlistId: Long,
    private val exo: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val index: MutableIntState,
    private val attempt: MutableIntState,
    private val failures: MutableIntState,
    private val error: MutableState<AppError?>,
    private val overlayTick: MutableIntState,
    private val overlay: MutableState<Overlay>,
) : (Int) -> Unit {

    override fun invoke(to: Int) {
        playQueueIndex(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures, error, overlayTick, overlay, to)
    }
}
