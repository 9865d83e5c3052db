/*
 * Draws one episode row, taking each field from the optional EpisodeMeta first and falling back to
 * the Episode when the metadata or that field is null. Both sources are fixed at construction, and
 * every composition reads them afresh, so a new card is needed to show changed data. The row has
 * three parts: a still or a number placeholder on the left, a weighted title-and-plot column in
 * the middle, and an optional runtime on the right.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvotec.player.data.Episode
import com.evvotec.player.data.EpisodeMeta

/**
 * One episode row: the still (or an "E<number>" placeholder), the title, prefixed with its
 * number when a still is shown, up to two lines of plot, and the runtime.
 */
internal class SeriesEpisodeCard(
    private val em: EpisodeMeta?,
    private val episode: Episode,
) {
    /**
     * The parameters give it the shape of a composable content slot that takes a BoxScope and a
     * focus flag.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
        isFocused: Boolean,
    ) {
        Row(

            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Read once so that the image branch and the title's number prefix always agree.
            val still = em?.still
            if (still != null) {
                AsyncImage(
                    model = still,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.08f))
                )
                Spacer(Modifier.width(14.dp))
            } else {
                // The fixed 50dp width keeps titles aligned across rows without stills; episode 3
                // shows "E3".
                Text(text = "E${episode.number}", fontSize = 15.sp, color = Color.White.copy(alpha = 0.6f), modifier = Modifier.width(50.dp).padding(start = 6.dp))
            }
            // The weight gives this column all width left over after the still or placeholder and
            // the runtime, so the runtime sits at the right edge.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // Only an empty title falls through: with title "", em null and number 4 this
                // yields "Episode 4".
                val name = episode.title.ifEmpty { em?.name ?: "Episode ${episode.number}" }
                Text(
                    text = if (still != null) "${episode.number}. $name" else name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Metadata overview wins even when the episode has its own plot; the plot text is
                // left out only when both are null.
                val plot = em?.overview ?: episode.plot
                if (plot != null) {
                    Text(
                        text = plot,
                        fontSize = 13.sp,
                        color = Color.White.copy(alpha = 0.62f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 17.sp
                    )
                }
            }
            // Metadata runtime is formatted by runtimeText; otherwise the episode's own duration
            // text is used, and nothing is drawn when both are null.
            val runtime = em?.runtime?.let { runtimeText(it) } ?: episode.durationText
            if (runtime != null) {
                Text(
                    text = runtime,
                    fontSize = 13.sp,
                    color = Color.White.copy(alpha = 0.6f),
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }
        }
    }
}
