/*
 * Returns null as the content type for every index, after reading items[index], which throws when
 * the index is out of range.
 */
package com.evvotec.player.ui

class GuideChannelContentType(private val items: List<Any?>) :
        Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
