/*
 * Draws one category chip as a focusable rounded label. The chip shows as selected when its id
 * equals the shared categoryId state, and clicking it writes its id into that state. Chips that
 * share one state therefore move the selection together.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.data.Category

/** One category chip above the TV guide. */
class CategoryItemContent(
    private val items: List<Category>,
    private val categoryId: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the list.
        val category = items[index]
        Focusable(selected = category.id == categoryId.value, shape = RoundedCornerShape(20.dp),
            onClick = { categoryId.value = category.id }) {
            // maxLines = 1 keeps a long category name on a single line.
            Text(category.name, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Color.White,
                fontSize = 14.sp, maxLines = 1)
        }
    }
}
