/*
 * Draws one catch-up programme as a focusable, full-width row with rounded corners. Clicking it
 * asks the view model to play that programme from the given media entry. The row body comes from
 * CatchupRowContent, which passes the box scope and focus flag on to catchupProgrammeContent.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Programme

internal class CatchupItem(
    private val index: Int,
    private val entry: MediaEntry?,
    private val model: AppViewModel,
    private val programme: Programme,
) {
    @Composable
    fun LazyItemScope.Content() {
        Focusable(
            onClick = remember(entry, model, programme) {
                {
                    // A null entry leaves the click doing nothing. The remember keys rebuild the
                    // lambda only when entry, model or programme change.
                    entry?.let {
                        model.playCatchup(it, programme)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            autoFocus = index == 0,
        ) {
            // The with block brings the member extension into scope.
            with(CatchupRowContent(programme)) { Content(it) }
        }
    }
}

/** A catch-up row's body, drawn by catchupProgrammeContent. */
internal class CatchupRowContent(private val programme: Programme) {
    @Composable
    fun BoxScope.Content(focused: Boolean) {
        // catchupProgrammeContent returns a function that is called with this box and the focus
        // flag.
        catchupProgrammeContent(programme)(this, focused)
    }
}
