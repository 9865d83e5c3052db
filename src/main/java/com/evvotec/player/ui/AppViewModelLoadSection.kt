/*
 * Loads one kind's section for a playlist from the catalog, passing force straight through.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Kind
import com.evvotec.player.data.Playlist
import com.evvotec.player.data.Section

suspend fun AppViewModel.loadSectionResult(pl: Playlist, kind: Kind, force: Boolean): Section =
    catalog.load(pl, kind, force)
