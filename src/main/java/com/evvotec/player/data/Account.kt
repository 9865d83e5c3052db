package com.evvotec.player.data

/** What the activation backend knows about this device: its state, brand, proxy, update and playlists. */
data class Account(
    val device: DeviceInfo,
    val brand: BrandInfo,
    val proxy: ProxyInfo?,
    val update: UpdateInfo?,
    val portalUrl: String,
    val playlists: List<Playlist>,
    val tmdb: Boolean,
)
