/*
 * Holds one cast entry from parsed metadata; only name is required.
 */
package com.evvotec.player.data

data class CastMember(
    val name: String,
    val character: String?,
    val photo: String?,
)
