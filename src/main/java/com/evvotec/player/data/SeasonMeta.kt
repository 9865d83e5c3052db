package com.evvotec.player.data

/** Season number, name, episode count and poster. */
data class SeasonMeta(val number: Int, val name: String?, val episodes: Int, val poster: String?)
