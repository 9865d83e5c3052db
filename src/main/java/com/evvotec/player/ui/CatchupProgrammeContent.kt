/*
 * Builds the content lambda for one catch-up programme row: a single ellipsized line with the
 * start and end times and the title, then a dimmer second line with the description only when one
 * exists.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.data.Programme

/**
 * The Boolean parameter is ignored, so the row draws the same whatever value the caller passes in.
 */
fun catchupProgrammeContent(programme: Programme): @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
            text = clock(programme.start) + " \u2013 " + clock(programme.end) + "   " + programme.title,
            color = Color.White,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Copied to a local so that the null check lets it be passed to Text as a non-null String.
        val description = programme.description
        if (description != null) {
            Text(
                text = description,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
