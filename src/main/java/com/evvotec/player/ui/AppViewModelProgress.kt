/*
 * Records download progress as the Downloading state the update UI observes.
 */
package com.evvotec.player.ui

fun AppViewModel.reportProgress(progress: Float) {
    updateState = UpdateState.Downloading(progress)
}
