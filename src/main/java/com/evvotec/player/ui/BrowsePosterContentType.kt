/*
 * Gives every index of the poster grid the same content type, "poster".
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry

internal class BrowsePosterContentType(private val items: List<MediaEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return "poster"
    }
}
