/*
 * Holds a screen's loading state: Loading and Failed use Nothing and so fit any T, while Ready
 * carries the loaded value.
 */
package ru.garsario.garsario.feature.families.ui

/**
 * Универсальное состояние загрузки.
 */
sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>

    data class Failed(val message: String) : LoadState<Nothing>

    data class Ready<T>(val value: T) : LoadState<T>
}
