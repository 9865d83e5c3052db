/*
 * Holds the backend's record for this device and decides whether the device may be used now.
 */
package com.evvotec.player.data

/** Estado d'aquest dispositiu segons el backend. */
data class DeviceInfo(
    val mac: String,
    val deviceKey: String,
    val status: String,
    val expiresAt: Long?,
) {
    /**
     * Requires "active" or "trial" status, and either no expiry or an expiry later than now in
     * milliseconds.
     */
    val usable: Boolean
        get() = (status == "active" || status == "trial") &&
            (expiresAt == null || expiresAt > System.currentTimeMillis())
}
