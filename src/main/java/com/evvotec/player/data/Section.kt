/*
 * Holds one section's categories and entries, and returns the entries for a given category id,
 * where ALL returns every item.
 */
package com.evvotec.player.data

/** All categories + raw items for one section. */
class Section(
    val categories: List<Category>,
    val items: List<MediaEntry>
) {
    /**
     * Grouping runs once, the first time a category other than ALL is looked up.
     */
    private val grouped by lazy { items.groupBy { it.categoryId } }

    /**
     * An unknown category id gives an empty list rather than null.
     */
    fun inCategory(id: String): List<MediaEntry> =
        if (id == ALL) items else grouped[id].orEmpty()

    companion object {
        const val ALL = "\u0000all"
        const val FAVORITES = "\u0000fav"
    }
}
