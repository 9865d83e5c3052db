/*
 * Draws one playlist row for a lazy list: it takes the playlist at index i from items and marks it
 * selected when its id matches the view model's current playlist. A click runs a
 * PlaylistSelectAction built for that view model and playlist. The row shows the playlist name
 * above a dimmer one-line subtitle.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.data.Playlist

class PlaylistItemContent(val items: List<Playlist>, val vm: AppViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val p = items[i]
        val selected = vm.playlist?.id == p.id
        // remember, keyed on vm and p, keeps the same action object across recompositions until
        // either key changes, so Focusable is not handed a fresh click handler on each pass.
        val click = remember(vm, p) { PlaylistSelectAction(vm, p) }

        Focusable(
            onClick = click,
            selected = selected,
            modifier = Modifier.fillMaxWidth(),
            // With no playlist chosen yet, the first row takes focus.
            autoFocus = if (vm.playlist == null) {
                i == 0
            } else {
                selected
            },
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = p.name,
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = (if (p.type == "xtream") "Xtream · " else "M3U · ") + p.url.substringAfter("://").substringBefore('/'),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
