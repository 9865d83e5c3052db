package com.evvotec.player.data

/** TMDB metadata for a single movie or TV show. */
data class Meta(
    val tmdbId: Long,
    val isTv: Boolean,
    val title: String,
    val overview: String?,
    val tagline: String?,
    val year: Int?,
    val runtime: Int?,
    val rating: Double?,
    val genres: List<String>,
    val certification: String?,
    val poster: String?,
    val backdrop: String?,
    val logo: String?,
    val cast: List<CastMember>,
    val director: String?,
    val trailer: String?,
    val seasons: List<SeasonMeta>,
)
