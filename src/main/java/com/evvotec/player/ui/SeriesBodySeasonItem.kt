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
            i: Int,
        ) {
                // i must be a valid position in items, or this throws.
                val s = this@SeriesBodySeasonItem.items[i]

                val sel = s == this@SeriesBodySeasonItem.season.intValue
                // Only the current season starts focused, and only while no episode has been
                // opened.
                val init = s == this@SeriesBodySeasonItem.season.intValue &&
                    this@SeriesBodySeasonItem.lastOpened.value == null
                val shape: Shape = RoundedCornerShape(10.dp)
                // The action is rebuilt only when season or s differs.
                val it = remember(this@SeriesBodySeasonItem.season, s) {
                    SeriesSeasonClick(s, this@SeriesBodySeasonItem.season)
                }
                Focusable(
                    it,
                    Modifier,
                    sel,
                    init,
                    shape,
                    null,
                    false,
                    false,
                ) { focused -> SeriesSeasonLabel(s)(this, focused) }
        }
    }
