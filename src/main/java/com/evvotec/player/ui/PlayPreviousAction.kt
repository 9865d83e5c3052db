package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

/**
 * Forwards to playPreviousInQueue with the captured arguments. playlistId is copied at construction,
 * so a stale value stays until a new instance is made.
 */
class PlayPreviousAction(
    private val index: MutableIntState,
    private val queue: PlayQueue,
    private val live: Boolean,
    private val vm: AppViewModel,
    private val playlistId: Long,
    private val exo: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val attempt: MutableIntState,
    private val failures: MutableIntState,
    private val error: MutableState<AppError?>,
    private val overlayTick: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        playPreviousInQueue(index, queue, live, vm, playlistId, exo, currentItem, attempt, failures, error, overlayTick)
    }
}
