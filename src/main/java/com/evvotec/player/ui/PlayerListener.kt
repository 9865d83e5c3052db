/*
 * Turns ExoPlayer events into updates of Compose state shared with the player screen, and decides
 * when to retry, advance or give up. Reaching ready clears the failure count and saves the working
 * live variant. A finished on-demand item moves to the next queue entry or navigates back. Errors
 * either schedule a delayed attempt bump or report an AppError.
 */
package com.evvotec.player.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerListener(
    private val exo: ExoPlayer, private val live: Boolean, private val vm: AppViewModel,
    private val playlistId: Long, private val queue: PlayQueue,
    private val index: MutableIntState, private val attempt: MutableIntState,
    private val buffering: MutableState<Boolean>, private val failures: MutableIntState,
    private val currentVariants: State<List<Pair<String, String>>>,
    private val currentItem: State<PlayItem>, private val error: MutableState<AppError?>,
    private val overlayTick: MutableIntState, private val playing: MutableState<Boolean>,
    private val tracks: MutableState<Tracks>, private val scope: CoroutineScope,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        Log.i("PlayerScreen", "state=$state index=${index.intValue} attempt=${attempt.intValue} pos=${exo.currentPosition}/${exo.duration}")
        // The flag is true only while buffering; the ready, idle and ended states all clear it.
        buffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // Resetting here means the retry limit in onPlayerError counts only errors since the
            // player last became ready.
            failures.intValue = 0
            // Stores the variant index that reached ready: with 2 variants and attempt 5, index 1
            // is saved.
            if (live && currentVariants.value.isNotEmpty()) vm.prefs.setLiveVariant(playlistId, attempt.intValue % currentVariants.value.size)
        }
        // The item-count check skips an ended state that is reported while no media is loaded.
        if (state == Player.STATE_ENDED && !live && exo.mediaItemCount > 0) {
            vm.prefs.setPosition(currentItem.value.key, 0L)
            if (index.intValue + 1 < queue.size) {
                switchTo(queue, live, vm, playlistId, exo, currentItem, index,
                    attempt, failures, error, overlayTick, index.intValue + 1)
            } else vm.back()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    override fun onTracksChanged(t: Tracks) { tracks.value = t }
    override fun onPlayerError(e: PlaybackException) {
        failures.intValue += 1
        Log.w("PlayerScreen", "error index=${index.intValue} attempt=${attempt.intValue} failures=${failures.intValue}: ${e.errorCodeName} ${e.cause?.message}")
        // Walks the cause chain starting at e and checks whether any HTTP response-code exception
        // carries a 4xx status.
        val source4xx = generateSequence<Throwable>(e) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .any { it.responseCode in 400..499 }
        // Live streams get three rounds over the variants unless the server answered with a 4xx
        val maxFailures = if (live && !source4xx) currentVariants.value.size * 3 else currentVariants.value.size
        if (failures.intValue < maxFailures) {
            // Bumping the attempt counter makes the player retry with the next variant
            scope.launch { delay(1200); attempt.intValue += 1 }
        } else fail(vm, buffering, error, AppError.playback(e, live, vm.proxy != null))
    }
}
