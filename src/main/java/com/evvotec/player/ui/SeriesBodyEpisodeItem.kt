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
        index: Int,
    ) {
        val indexed = items[index]
        // This is the position kept inside the pair. It can differ from index and is what the
        // action receives.
        val episodeIdx = indexed.index
        val episode: Episode = indexed.value
        // meta is null when the map has no entry for this episode number.
        val meta = episodeMeta.value[episode.number]
        val modifier = Modifier.fillMaxWidth()
        // Only the episode whose id equals the last opened one starts focused.
        val autoFocus = episode.id == lastOpened.value
        val shape: Shape = RoundedCornerShape(12.dp)
        // Rebuilt only when one of these inputs changes. Otherwise the remembered action
        // is reused across recompositions.
        val onClick = remember(lastOpened, episode, vm, entry, episodes, episodeIdx) {
            SeriesEpisodeClick(
                episode,
                vm,
                entry,
                episodes,
                episodeIdx,
                lastOpened
            )
        }
        Focusable(
            onClick,
            modifier,
            false,
            autoFocus,
            shape,
            null,
            false,
            false,
        ) { focused -> SeriesEpisodeCard(meta, episode)(this, focused) }
    }
}
