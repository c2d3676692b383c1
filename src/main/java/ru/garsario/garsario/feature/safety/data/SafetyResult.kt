package ru.garsario.garsario.feature.safety.data

/** Результат операции safety: значение, не поддержано или ошибка. */
sealed interface SafetyResult<out T> {
    data class Ok<T>(val value: T): SafetyResult<T>
    /**
     * Unlike Failed it carries no message; Nothing lets it match any T.
     */
    data object NotSupported: SafetyResult<Nothing>
    data class Failed(val message: String): SafetyResult<Nothing>
}
