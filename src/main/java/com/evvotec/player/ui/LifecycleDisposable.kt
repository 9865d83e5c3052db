/*
 * Serves as a Compose DisposableEffect cleanup that removes the given observer from its lifecycle
 * once the effect is disposed.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleDisposable(
    private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
