/*
 * Adapts handlePlayerKey into a function on Compose key events. The view model, player, audio
 * manager, queue, playlist id and Compose state holders captured at construction are passed
 * through unchanged, so writes that handlePlayerKey makes to the mutable states reach every
 * composable reading them.
 */
package com.evvotec.player.ui

import android.media.AudioManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import com.evvotec.player.data.AppError
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue

internal class PlayerKeyHandler(
    private val vm: AppViewModel,
    private val live: Boolean,
    private val exo: ExoPlayer,
    private val overlay: MutableState<Overlay>,
    private val error: MutableState<AppError?>,
    private val audio: AudioManager,
    private val toast: MutableState<String?>,
    private val index: MutableIntState,
    private val queue: PlayQueue,
    private val playlistId: Long,
    private val currentItem: State<PlayItem>,
    private val attempt: MutableIntState,
    private val failures: MutableIntState,
    private val overlayTick: MutableIntState,
    private val keepAlive: MutableIntState,
    private val reloadTick: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Hands over nativeKeyEvent, the underlying Android KeyEvent, instead of the Compose
        // wrapper, and returns handlePlayerKey's Boolean unchanged.
        return handlePlayerKey(
            vm,
            live,
            exo,
            overlay,
            error,
            audio,
            toast,
            index,
            queue,
            playlistId,
            currentItem,
            attempt,
            failures,
            overlayTick,
            keepAlive,
            reloadTick,
            event.nativeKeyEvent,
        )
    }
}
