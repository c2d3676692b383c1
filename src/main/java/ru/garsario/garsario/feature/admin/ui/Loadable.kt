package ru.garsario.garsario.feature.admin.ui

/** Состояние загрузки: крутилка, готовое значение или ошибка. */
sealed interface Loadable<out T> {
    /**
     * Typed as Nothing, so Loading and Failed fit any Loadable<T> through the covariant `out T`.
     */
    data object Loading : Loadable<Nothing>
    data class Ready<T>(val value: T) : Loadable<T>
    data class Failed(val message: String) : Loadable<Nothing>
}
