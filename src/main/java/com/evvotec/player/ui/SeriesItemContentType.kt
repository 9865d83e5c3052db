package com.evvotec.player.ui

import com.evvotec.player.data.Episode

/** Maps a list index to the content type of the item at that index. */
class SeriesItemContentType(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
