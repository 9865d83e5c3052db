package com.evvotec.player.ui

import androidx.compose.runtime.Composer

class PlayerScreenLambda21(
    private val model: AppViewModel,
    private val enabled: Boolean,
    private val index: Int,
    private val count: Int,
    private val title: String,
    private val subtitle: String,
    private val label: String,
    private val items: List<*>,
    private val start: Long,
    private val end: Long,
    private val selected: Boolean,
    private val focused: Boolean,
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onSeek: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onStop: () -> Unit,
    private val onSelect: Function1<*, *>,
    private val onRetry: () -> Unit,
    private val onChange: Function1<*, *>,
    private val dirty: Int,
    private val dirty1: Int,
    private val parentChanged: Int,
) : (Composer, Int) -> Any? {

    /**
     * Each call re-runs restartPlayerScreen with the values captured at construction plus the
     * given Composer and changed flags. dirty, dirty1 and parentChanged pass through untouched.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return restartPlayerScreen(model, enabled, index, count, title, subtitle, label, items, start, end, selected, focused, onPlay, onPause, onSeek, onNext, onPrevious, onStop, onSelect, onRetry, onChange, dirty, dirty1, parentChanged, composer, changed)
    }
}
