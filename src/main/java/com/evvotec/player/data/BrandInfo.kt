package com.evvotec.player.data

/**
 * name is never null; parse falls back to the build's BuildConfig.BRAND_NAME.
 */
data class BrandInfo(
    val name: String,
    val primaryColor: String?,
    val accentColor: String?,
    val backgroundColor: String?,
    val logoUrl: String?,
    val supportText: String?,
)
