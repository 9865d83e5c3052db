package com.evvotec.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(
            scope: LazyItemScope,
            i: Int,
            composer: Composer,
            changed: Int
        ) {
            var changed = changed
            sourceInformation(composer,"C152@7074L22:LazyDsl.kt#428nma")
            if ((changed and 6) == 0) {
                changed = changed or if (composer.changed(scope)) 4 else 2
            }
            if ((changed and 0x30) == 0) {
                changed = changed or if (composer.changed(i)) 32 else 16
            }
            // Same skip rule as the season row. The body reruns if scope or i differs, or skipping
            // is off.
            if (changed and 0x93 xor 0x92 != 0 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -632812321,
                        changed,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                    )
                }
                val idx = this@SeriesBodyEpisodeItem.items[i]
                composer.startReplaceGroup(-609160939)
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
                composer.startReplaceGroup(-1128028040)
                // vm and episodes use changedInstance, which compares by identity rather than
                // equality. `or` keeps every check running so each slot stays recorded.
                val invalid = composer.changed(this@SeriesBodyEpisodeItem.lastOpened) or composer.changed(episode) or
                    composer.changedInstance(this@SeriesBodyEpisodeItem.vm) or composer.changed(this@SeriesBodyEpisodeItem.entry) or
                    composer.changedInstance(this@SeriesBodyEpisodeItem.episodes) or composer.changed(episodeIdx)
                var it = composer.rememberedValue()
                if (invalid || it == Composer.Empty) {
                    // Rebuilt only when one of the checked inputs changes. Otherwise the
                    // remembered action is reused across recompositions.
                    it = EpisodeSelectAction(
                        episode,
                        this@SeriesBodyEpisodeItem.vm,
                        this@SeriesBodyEpisodeItem.entry,
                        this@SeriesBodyEpisodeItem.episodes,
                        episodeIdx,
                        this@SeriesBodyEpisodeItem.lastOpened
                    )
                    composer.updateRememberedValue(it)
                }
                composer.endReplaceGroup()
                // Unlike the season row, the third argument here is always false.
                ComponentsKt.Focusable(
                    it as Function0<Unit>,
                    modifier,
                    false,
                    init,
                    shape,
                    null,
                    false,
                    false,
                    rememberComposableLambda(1402014227, true, EpisodeFocusContent(meta, episode), composer, 54),
                    composer,
                    102236208,
                    164
                )
                // Must match the group started before episodeIdx.
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
