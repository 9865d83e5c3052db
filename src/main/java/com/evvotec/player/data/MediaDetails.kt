/*
 * Holds optional descriptive text and artwork links for one media title.
 */
package com.evvotec.player.data

data class MediaDetails(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val durationText: String?,
    val backdrop: String?,
    val poster: String?,
)
