package com.evvotec.player.data

/** One playable entry with its candidate URLs. */
class PlayItem(
    val key: String,
    val title: String,
    val urls: List<String>,
    val entry: MediaEntry? = null,
    val subtitle: String? = null,
)
