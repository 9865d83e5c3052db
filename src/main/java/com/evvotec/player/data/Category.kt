package com.evvotec.player.data

/** One category of a section, as the playlist names it. */
data class Category(val id: String, val name: String)
