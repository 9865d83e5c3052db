/*
 * Turns a list position into a key by passing the indexed episode stored there to the given key
 * function.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Episode

/** Chave do item na posição dada. */
class SeriesBodyEpisodeKeySelector(
    private val key: Function1<IndexedValue<Episode>, Any>,
    private val items: List<IndexedValue<Episode>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return key(items[index])
    }
}
