/*
 * Fetches one channel's short programme list from the catalog, called under shortEpg's request
 * limit.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Playlist
import com.evvotec.player.data.Programme

suspend fun AppViewModel.loadShortEpg(pl: Playlist, entry: MediaEntry): List<Programme> =
    catalog.shortEpg(pl, entry)
