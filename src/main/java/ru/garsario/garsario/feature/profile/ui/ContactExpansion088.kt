package ru.garsario.garsario.feature.profile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние раскрытия контактной карточки. Прогресс в [0;1]: 0 — предпросмотр, 1 — полное раскрытие.
 *
 * Перетаскивание ([drag]) выставляет `dragging`. Отпускание ([settle]) доводит прогресс до ближайшего
 * крайнего положения по порогу 0.5; [expand] раскрывает полностью, [collapse] сворачивает.
 */
class ContactExpansion088 {
    /** Прогресс раскрытия [0;1]; 0 — предпросмотр, 1 — полное раскрытие. */
    var fraction by mutableFloatStateOf(0f)
        private set

    /** `true`, пока пользователь тянет карточку. */
    var dragging by mutableStateOf(false)
        private set

    /** Сдвигает прогресс на [delta] (в долях); нечисловые значения игнорируются. */
    fun drag(delta: Float) {
        // A NaN or infinite delta returns early, so neither fraction nor dragging changes.
        if (!delta.isFinite()) return
        dragging = true
        // Clamped: 0.8 + 0.5 gives 1, and 0.2 - 0.5 gives 0.
        fraction = (fraction + delta).coerceIn(0f, 1f)
    }

    /** Отпускание: доводит до ближайшего (1 если >= 0.5, иначе 0) и сбрасывает `dragging`. */
    fun settle() {
        // Exactly 0.5 snaps to 1, so a half-open card expands.
        fraction = if (fraction >= 0.5f) 1f else 0f
        dragging = false
    }

    /** Полное раскрытие. */
    fun expand() {
        fraction = 1f
        dragging = false
    }

    /** Сворачивает карточку; возвращает `true`, если было что сворачивать. */
    fun collapse(): Boolean {
        // Read before the reset: also true while dragging at 0, e.g. a negative drag from 0.
        val had = fraction > 0f || dragging
        fraction = 0f
        dragging = false
        return had
    }
}
