package com.evvotec.player.data

/** Tipus de contingut. */
enum class Kind { LIVE, MOVIE, SERIES }
