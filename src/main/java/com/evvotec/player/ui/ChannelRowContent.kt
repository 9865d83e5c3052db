/*
 * Draws one channel row inside a box, laid out left to right and centred vertically: a dimmed
 * one-based number, an optional logo, then the title.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

internal class ChannelRowContent(
    private val index: Int,
    private val icon: (Int) -> String?,
    private val title: String,
) {
    @Composable
    fun BoxScope.Content(focused: Boolean) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Position 0 shows as "1". The fixed 38 dp width keeps the logos and titles lined up
            // across rows whatever the number of digits.
            Text(
                "${index + 1}",
                modifier = Modifier.width(38.dp),
                color = Color.White.copy(alpha = .55f),
                fontSize = 13.sp,
            )
            // The logo comes from icon for this row's index. When it is null, both the image and
            // its spacer are left out, so the title sits right after the number column.
            val logo = icon(index)
            if (logo != null) {
                AsyncImage(
                    logo,
                    null,
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(10.dp))
            }
            // Long titles stay on a single line and end in an ellipsis.
            Text(
                title,
                color = Color.White,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
