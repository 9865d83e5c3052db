/*
 * Click handler that forwards its category to toggleLock with the view model and kind. The
 * askNewPin and pinFor holders it passes are the caller's own state objects.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.MutableState
import com.evvotec.player.data.Category
import com.evvotec.player.data.Kind

internal class BrowseContentToggleLock(private val category: Category, private val vm: AppViewModel, private val kind: Kind, private val askNewPin: MutableState<Category?>, private val pinFor: MutableState<Pair<Category, Boolean>?>) : Function0<Unit> {
    override fun invoke() {
        toggleLock(vm, kind, askNewPin, pinFor, category)
    }
}
