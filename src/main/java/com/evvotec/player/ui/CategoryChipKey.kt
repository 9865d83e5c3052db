/*
 * Builds each list key by passing the index and the item at that index to key.
 */
package com.evvotec.player.ui

class CategoryChipKey(
    private val key: (Any?, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
