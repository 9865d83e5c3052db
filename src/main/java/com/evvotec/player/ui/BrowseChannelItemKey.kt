/*
 * Turns an index into a lazy item key by passing the index and its item to key.
 */
package com.evvotec.player.ui

internal class BrowseChannelItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
