/*
 * Immutable record of one programme entry, with start and end times and an archive flag.
 */
package com.evvotec.player.data

data class Programme(
    val title: String,
    val description: String?,
    val start: Long,
    val end: Long,
    val hasArchive: Boolean
)
