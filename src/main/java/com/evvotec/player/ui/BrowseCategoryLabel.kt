/*
 * Draws one category row inside a box, with the category name on the left and, for a locked
 * category, a lock icon on the right. The name's font weight comes from the selected flag. The
 * icon's transparency comes from vm.parentalUnlocked, which is read while the row is composed.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.data.Category

internal class BrowseCategoryLabel(private val category: Category, private val selected: Boolean, private val locked: Boolean, private val vm: AppViewModel) {
    @Composable
    fun BoxScope.invoke(
        focused: Boolean,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the name gets all the width the icon leaves free. A long name is
            // cut to one line with an ellipsis rather than pushing the icon out of the row.
            Text(
                text = category.name,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            if (locked) {
                // The lock stays visible after a parental unlock. It only dims from 0.75 to 0.3
                // alpha, so locked categories still stand out.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Locked",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White.copy(alpha = if (vm.parentalUnlocked) 0.3f else 0.75f),
                )
            }
        }
    }
}
