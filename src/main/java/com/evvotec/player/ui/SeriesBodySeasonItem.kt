package com.evvotec.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Item da lista de temporadas. */
class SeriesBodySeasonItem(
    private val items: List<Int>,
    private val season: MutableIntState,
    private val lastOpened: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this throws.
        val s = items[index]

        val sel = s == season.intValue
        // Only the current season starts focused, and only while no episode has been
        // opened.
        val autoFocus = s == season.intValue &&
            lastOpened.value == null
        val shape: Shape = RoundedCornerShape(10.dp)
        // The action is rebuilt only when season or s differs.
        val onClick = remember(season, s) {
            SeriesSeasonClick(s, season)
        }
        Focusable(
            onClick,
            Modifier,
            sel,
            autoFocus,
            shape,
            null,
            false,
            false,
        ) { focused -> SeriesSeasonLabel(s)(this, focused) }
    }
}
