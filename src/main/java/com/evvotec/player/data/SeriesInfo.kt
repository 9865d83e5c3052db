package com.evvotec.player.data

/** A series' detail sheet plus its episodes. */
data class SeriesInfo(val details: MediaDetails?, val episodes: List<Episode>)
