/*
 * Removes any leftover update download; refresh calls it when no update is offered.
 */
package com.evvotec.player.ui

suspend fun AppViewModel.cleanupUpdater() {
    updater.cleanup()
}
