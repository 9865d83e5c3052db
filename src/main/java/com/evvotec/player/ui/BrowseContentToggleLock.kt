package com.evvotec.player.ui

import com.evvotec.player.data.Category
import com.evvotec.player.data.Kind

/**
 * Lock toggle bound to one category and kind. It passes both the new-PIN and PIN-prompt states
 * along.
 */
internal class BrowseContentToggleLock(private val category: Category, private val vm: AppViewModel, private val kind: Kind, private val askNewPin: androidx.compose.runtime.MutableState<com.evvotec.player.data.Category?>, private val pinFor: androidx.compose.runtime.MutableState<Pair<com.evvotec.player.data.Category, Boolean>?>) : Function0<Unit> {
    override fun invoke() {
        toggleLock(vm, kind, askNewPin, pinFor, category)
    }
}
