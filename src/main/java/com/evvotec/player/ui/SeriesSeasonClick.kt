package com.evvotec.player.ui

import androidx.compose.runtime.MutableIntState

/** Click action that selects season [n]. */
internal class SeriesSeasonClick(
    private val n: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Writing the state recomposes whatever reads the selected season.
        selectedSeason.intValue = n
    }
}
