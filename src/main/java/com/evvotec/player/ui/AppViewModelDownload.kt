/*
 * Downloads the update with the shared client, relaying each progress value to reportProgress on
 * the view model's scope.
 */
package com.evvotec.player.ui

import androidx.lifecycle.viewModelScope

import com.evvotec.player.data.UpdateInfo

import java.io.File

import kotlinx.coroutines.launch

suspend fun AppViewModel.downloadUpdate(update: UpdateInfo): File =
    updater.download(http, userAgent, update.url) { p ->
        viewModelScope.launch { reportProgress(p) }
    }
