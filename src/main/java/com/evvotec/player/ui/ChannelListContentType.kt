/*
 * Turns a list position into a content type by applying contentType to the item at that position.
 */
package com.evvotec.player.ui

internal class ChannelListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
