package com.evvotec.player.ui

import com.evvotec.player.data.Episode

/** Maps a list index to the key of the item at that index. */
class SeriesItemKey(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
