/*
 * Click handler that hands its category to selectCategory, along with the hidden ids and the
 * shared pinFor and categoryId state holders.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.MutableState
import com.evvotec.player.data.Category

internal class BrowseContentSelectCategory(private val category: Category, private val hiddenCategories: Set<String>, private val pinFor: MutableState<Pair<Category, Boolean>?>, private val categoryId: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        selectCategory(hiddenCategories, pinFor, categoryId, category)
    }
}
