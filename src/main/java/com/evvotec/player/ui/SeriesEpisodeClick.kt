package com.evvotec.player.ui

import androidx.compose.runtime.MutableState
import com.evvotec.player.data.Episode
import com.evvotec.player.data.MediaEntry

/** Remembers [episode] as the last opened one and plays [episodes] starting at [index]. */
internal class SeriesEpisodeClick(
    private val episode: Episode,
    private val vm: AppViewModel,
    private val entry: MediaEntry,
    private val episodes: List<Episode>,
    private val index: Int,
    private val lastOpened: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The id is recorded before playback is requested, so it is set even if playback fails.
        lastOpened.value = episode.id
        // The full list goes along with the index, so playback starts at episodes[index].
        vm.playEpisodes(entry, episodes, index)
    }
}
