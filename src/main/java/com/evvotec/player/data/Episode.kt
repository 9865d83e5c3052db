package com.evvotec.player.data

/** Episodi d'una temporada. */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val number: Int,
    val ext: String?,          // mp4/mkv
    val plot: String? = null,  // sinopsi curta (si n'hi ha)
    val durationText: String? = null,
    // URL directa opcional de reproducció.
    val directUrl: String? = null,
    val icon: String? = null,  // imatge de l'episodi (si n'hi ha)
)
