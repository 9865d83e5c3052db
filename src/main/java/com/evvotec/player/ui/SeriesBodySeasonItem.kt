package com.evvotec.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

    /** Item da lista de temporadas. */
    class SeriesBodySeasonItem(
        private val items: List<Int>,
        private val season: MutableIntState,
        private val lastOpened: MutableState<String?>,
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(
            scope: LazyItemScope,
            i: Int,
            composer: Composer,
            changed: Int
        ) {
            var changed = changed
            sourceInformation(composer,"C152@7074L22:LazyDsl.kt#428nma")
            // If no flag is passed for scope, compare it now and record 4 for changed or 2 for the
            // same.
            if ((changed and 6) == 0) {
                changed = changed or if (composer.changed(scope)) 4 else 2
            }
            if ((changed and 0x30) == 0) {
                changed = changed or if (composer.changed(i)) 32 else 16
            }
            // Runs the body unless the flag bits show scope and index unchanged and the composer
            // allows skipping. Otherwise skipToGroupEnd keeps the previous output.
            if (changed and 0x93 xor 0x92 != 0 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -632812321,
                        changed,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                    )
                }
                // i must be a valid position in items, or this throws.
                val s = this@SeriesBodySeasonItem.items[i]

                composer.startReplaceGroup(-609785527)
                val sel = s == this@SeriesBodySeasonItem.season.intValue
                // Only the current season starts focused, and only while no episode has been
                // opened.
                val init = s == this@SeriesBodySeasonItem.season.intValue &&
                    this@SeriesBodySeasonItem.lastOpened.value == null
                val shape: Shape = RoundedCornerShape(10.dp)
                composer.startReplaceGroup(-1128048857)
                // Uses `or`, not `||`, so both changed() calls always run and record their slots.
                // The action is rebuilt only when season or s differs.
                val invalid = composer.changed(this@SeriesBodySeasonItem.season) or composer.changed(s)
                var it = composer.rememberedValue()
                // Composer.Empty means nothing is remembered yet, as on first composition.
                if (invalid || it == Composer.Empty) {
                    it = SeasonSelectAction(s, this@SeriesBodySeasonItem.season)
                    composer.updateRememberedValue(it)
                }
                composer.endReplaceGroup()
                ComponentsKt.Focusable(
                    it as Function0<Unit>,
                    null,
                    sel,
                    init,
                    shape,
                    null,
                    false,
                    false,
                    rememberComposableLambda(2114208930, true, SeasonFocusContent(s), composer, 54),
                    composer,
                    102236160,
                    162
                )
                // Closes the group opened before sel. Start and end calls must stay paired.
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
