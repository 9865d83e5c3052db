/*
 * Turns a list position into a list key by applying key to the item at that position.
 */
package com.evvotec.player.ui

internal class ChannelListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return key(items[position])
    }
}
