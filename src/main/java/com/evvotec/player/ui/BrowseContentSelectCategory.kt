package com.evvotec.player.ui

import com.evvotec.player.data.Category

/**
 * Click handler bound to one category, so each row selects its own category.
 */
internal class BrowseContentSelectCategory(private val category: Category, private val hiddenCategories: Set<String>, private val pinFor: androidx.compose.runtime.MutableState<Pair<com.evvotec.player.data.Category, Boolean>?>, private val categoryId: androidx.compose.runtime.MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        // The category is passed last here, though it is first in the constructor.
        selectCategory(hiddenCategories, pinFor, categoryId, category)
    }
}
