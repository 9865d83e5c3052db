/*
 * Binds a fixed index to onPick, so calling it with no arguments reports that index.
 */
package com.evvotec.player.ui

internal class ChannelPickAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPick(index)
    }
}
