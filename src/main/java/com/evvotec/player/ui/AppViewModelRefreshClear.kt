/*
 * Clears the catalog's stored data; refresh runs it before emptying the sections.
 */
package com.evvotec.player.ui

suspend fun AppViewModel.clearCatalog() {
    catalog.clear()
}
