/*
 * Defines the app's navigation destinations as a sealed hierarchy, each tagged with a key string
 * and carrying any arguments it needs.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.PlayQueue

sealed class Screen(val key: String) {
    data object Activation : Screen("activation")
    data object Home : Screen("home")
    class Browse(val kind: Kind) : Screen("browse-${kind.name}")
    class Details(val kind: Kind, val entry: MediaEntry) : Screen("details-${kind.name}-${entry.id}")
    /**
     * The Player and Guide keys ignore their arguments, so all instances of each share one key.
     */
    class Player(val queue: PlayQueue, val index: Int, val live: Boolean) : Screen("player")
    class Guide(val categoryId: String? = null) : Screen("guide")
    data object Playlists : Screen("playlists")
    data object Settings : Screen("settings")
    data object Diagnostics : Screen("diagnostics")
}
