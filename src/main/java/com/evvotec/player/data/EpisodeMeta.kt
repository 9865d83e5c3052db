package com.evvotec.player.data

/** Metadata d'un episodi. */
data class EpisodeMeta(
    val number: Int,
    val name: String?,
    val overview: String?,
    val still: String?,
    val runtime: Int?,
    val airDate: String?,
    val rating: Double? = null,
)
