/*
 * Fetches one channel's full programme guide from the catalog, called under guide's request limit.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Playlist
import com.evvotec.player.data.Programme

suspend fun AppViewModel.loadGuide(pl: Playlist, entry: MediaEntry): List<Programme> =
    catalog.guide(pl, entry)
