package com.evvotec.player.ui

/** Retorna sempre null, qualquer que seja o item. */
object SeriesBodyNoKey: Function1<Any?, Any?> {
    /**
     * Ignores the item. Every input yields null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
