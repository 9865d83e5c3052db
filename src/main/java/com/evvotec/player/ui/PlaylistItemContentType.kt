/*
 * Gives each playlist row a content type, and every index yields null.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Playlist

class PlaylistItemContentType(val items: List<Playlist>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
