/*
 * Draws the padded white text for a season tab, choosing its wording from the season number given
 * at construction.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label for season [n], or "Episodes" when [n] is not positive. */
internal class SeriesSeasonLabel(
    private val n: Int,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
        isFocused: Boolean,
    ) {
        // Season 2 reads "Season 2"; zero or any negative number reads "Episodes".
        val label = if (n > 0) "Season $n" else "Episodes"
        Text(text = label, fontSize = 14.sp, color = Color.White, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }
}
