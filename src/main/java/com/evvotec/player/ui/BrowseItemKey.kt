/*
 * Turns an index into a key by passing it, together with items[index], to the key function.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry

private class BrowseItemKey(private val key: (Int, MediaEntry) -> Any, private val items: List<MediaEntry>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
