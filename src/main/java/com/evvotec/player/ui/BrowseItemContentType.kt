/*
 * Content-type lookup that returns null for every index.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.MediaEntry

private class BrowseItemContentType(private val items: List<MediaEntry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
