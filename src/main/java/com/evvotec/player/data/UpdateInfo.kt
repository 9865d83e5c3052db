package com.evvotec.player.data

/** Information about an app version available for update. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String?,
    val force: Boolean,
    val notes: String?,
    val url: String
)
