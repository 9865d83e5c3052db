/*
 * Gives every index of the channel list the same content type, "channel".
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry

internal class BrowseChannelContentType(private val items: List<MediaEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return "channel"
    }
}
