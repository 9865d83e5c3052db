package com.evvotec.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.evvotec.player.data.Episode
import com.evvotec.player.data.EpisodeMeta
import com.evvotec.player.data.MediaEntry

import kotlin.collections.IndexedValue

    /** Item da lista de episódios. */
    class SeriesBodyEpisodeItem(
        private val items: List<IndexedValue<Episode>>,
        private val lastOpened: MutableState<String?>,
        private val vm: AppViewModel,
        private val entry: MediaEntry,
        private val episodes: List<Episode>,
        private val episodeMeta: State<Map<Int, EpisodeMeta>>
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            i: Int,
        ) {
                val idx = this@SeriesBodyEpisodeItem.items[i]
                // This is the position kept inside the pair. It can differ from i and is what the
                // action receives.
                val episodeIdx = idx.index
                val episode: Episode = idx.value
                // meta is null when the map has no entry for this episode number.
                val meta = this@SeriesBodyEpisodeItem.episodeMeta.value.get(episode.number)
                val modifier = Modifier.fillMaxWidth()
                // Only the episode whose id equals the last opened one starts focused.
                val init = episode.id == this@SeriesBodyEpisodeItem.lastOpened.value
                val shape: Shape = RoundedCornerShape(12.dp)
                // Rebuilt only when one of these inputs changes. Otherwise the remembered action
                // is reused across recompositions.
                val it = remember(lastOpened, episode, vm, entry, episodes, episodeIdx) {
                    SeriesEpisodeClick(
                        episode,
                        this@SeriesBodyEpisodeItem.vm,
                        this@SeriesBodyEpisodeItem.entry,
                        this@SeriesBodyEpisodeItem.episodes,
                        episodeIdx,
                        this@SeriesBodyEpisodeItem.lastOpened
                    )
                }
                Focusable(
                    it,
                    modifier,
                    false,
                    init,
                    shape,
                    null,
                    false,
                    false,
                ) { focused -> SeriesEpisodeCard(meta, episode)(this, focused) }
        }
    }
