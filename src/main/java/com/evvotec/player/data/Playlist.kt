/*
 * Immutable record of one playlist: its URL, nullable username and password, and an epgUrl that
 * defaults to null.
 */
package com.evvotec.player.data

data class Playlist(
    val id: Long,
    val name: String,
    val type: String,
    val url: String,
    val username: String?,
    val password: String?,
    val epgUrl: String? = null
)
