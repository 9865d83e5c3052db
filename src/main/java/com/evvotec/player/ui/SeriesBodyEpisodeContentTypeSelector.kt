package com.evvotec.player.ui

import com.evvotec.player.data.Episode

/** Tipo de conteúdo do item na posição dada. */
class SeriesBodyEpisodeContentTypeSelector(
    private val contentType: Function1<IndexedValue<Episode>, Any?>,
    private val items: List<IndexedValue<Episode>>
) : Function1<Int, Any?> {
    /**
     * Maps a list position to the content type of its pair. This may be null. An index outside
     * items throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
