package com.evvotec.player.data

/** An outbound proxy. */
data class ProxyInfo(
    val type: String,
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?
)
