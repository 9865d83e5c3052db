/*
 * Maps a row index to a key by passing the index and its playlist to key.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Playlist

class PlaylistItemKey(val key: (Int, Playlist) -> Any, val items: List<Playlist>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any {
        val item = items[i]
        return key(i, item)
    }
}
