package ru.garsario.garsario.core.badge

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Обновляемый счётчик для бейджа приложения; отрицательные значения сводятся к нулю.
 */
@Singleton
class AppBadge @Inject constructor() {
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    fun set(n: Int) {
        // Negative input is stored as 0, so observers of count never see a value below zero;
        // set(-3) publishes 0.
        _count.value = n.coerceAtLeast(0)
    }
}
