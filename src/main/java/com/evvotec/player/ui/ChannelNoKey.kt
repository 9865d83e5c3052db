package com.evvotec.player.ui

// Default item key for the channel list: no explicit key.
internal object ChannelNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
