/*
 * Click handler that calls onOpen with the poster index captured at construction.
 */
package com.evvotec.player.ui

internal class BrowsePosterOpenClick(private val onOpen: (Int) -> Unit, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        onOpen(index)
    }
}
