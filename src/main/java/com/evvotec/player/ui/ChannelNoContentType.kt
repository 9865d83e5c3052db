package com.evvotec.player.ui

// Default content type for the channel list: none.
internal object ChannelNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
