package com.evvotec.player.data

/** Estat d'una càrrega de dades. */
sealed interface Load<out T> {
    /**
     * Nothing plus covariance lets Loading and Failed stand for any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Failed(val error: AppError) : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
}
