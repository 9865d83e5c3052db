/*
 * Downloading carries a progress value and Failed carries a message, while the other three states
 * carry nothing.
 */
package com.evvotec.player.ui

/** What the in-app updater is doing. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Dismissed : UpdateState
    class Downloading(val progress: Float) : UpdateState
    data object NeedsPermission : UpdateState
    class Failed(val message: String) : UpdateState
}
