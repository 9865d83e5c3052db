package com.evvotec.player.data

/**
 * Lazy playback queue. Items are created on demand by [provider].
 */
class PlayQueue(
    val size: Int,
    private val provider: (Int) -> PlayItem,
) {
    /**
     * The provider runs on every call and results are not cached.
     */
    fun item(index: Int): PlayItem = provider(index)
}
