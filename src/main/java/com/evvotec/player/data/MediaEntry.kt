/*
 * Describes one media item by id, name and category, with optional stream details.
 */
package com.evvotec.player.data

class MediaEntry(
    val id: String,
    val name: String,
    val icon: String?,
    val categoryId: String,
    val ext: String?,
    val directUrl: String?,
    val archiveDays: Int = 0,
    val rating: String? = null,
    val year: String? = null,
    val epgId: String? = null,
)
