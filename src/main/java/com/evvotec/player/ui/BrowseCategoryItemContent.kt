/*
 * Draws the category row at one index of a list. A row is selected when its id equals categoryId.
 * A click goes to BrowseContentSelectCategory and the secondary action to BrowseContentToggleLock,
 * and both get the same pinFor state that the caller holds. BrowseCategoryLabel renders the
 * content with the focus flag that Focusable passes in.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotec.player.data.Category
import com.evvotec.player.data.Kind

internal class BrowseCategoryItemContent(
    private val items: List<Category>,
    private val vm: AppViewModel,
    private val hiddenCategories: Set<String>,
    private val categoryId: MutableState<String>,
    private val kind: Kind,
    private val lastOpened: MutableState<String?>,
    private val pinFor: MutableState<Pair<Category, Boolean>?>,
    private val askNewPin: MutableState<Category?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = item.id == categoryId.value
        // The lock flag is worked out again only when the item, lockVersion or parentalEnabled
        // changes.
        val locked = vm.lockVersion.let { remember(item, it, vm.parentalEnabled) { vm.isCategoryLocked(kind, item) } }
        // autoFocus is set only on the selected row, and only while lastOpened is null.
        Focusable(
            onClick = remember(hiddenCategories, categoryId, item) {
                // The key is the categoryId state object, not its value, so a change of selection
                // does not rebuild this handler.
                BrowseContentSelectCategory(item, hiddenCategories, pinFor, categoryId)
            },
            modifier = Modifier.fillMaxWidth(),
            selected = isSelected,
            autoFocus = isSelected && lastOpened.value == null,
            shape = RoundedCornerShape(10.dp),
            onSecondary = remember(vm, kind, item) {
                BrowseContentToggleLock(item, vm, kind, askNewPin, pinFor)
            },
            scaleOnFocus = false,
            transparent = true,
        ) { focused ->
            with(BrowseCategoryLabel(item, isSelected, locked, vm)) { invoke(focused) }
        }
    }
}
