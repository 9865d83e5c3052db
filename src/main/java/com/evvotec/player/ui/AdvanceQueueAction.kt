package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

/**
 * Forwards to advanceQueue. live and playlistId are fixed when this is built. The State holders
 * are shared, so changes to them are seen when it is called.
 */
class AdvanceQueueAction(
    private val live: Boolean,
    private val queue: PlayQueue,
    private val vm: AppViewModel,
    private val index: MutableIntState,
    private val playlistId: Long,
    private val exo: ExoPlayer,
    private val currentItem: State<PlayItem>,
    private val attempt: MutableIntState,
    private val failures: MutableIntState,
    private val error: MutableState<AppError?>,
    private val overlayTick: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        advanceQueue(live, queue, vm, index, playlistId, exo, currentItem, attempt, failures, error, overlayTick)
    }
}
