package ru.garsario.garsario.core.calls.effects

/**
 * Выбор пользователя: фон и маска камеры.
 */
data class CameraEffectChoice(
    val backgroundId: String = "none",
    val effectId: String = "none",
) {
    /**
     * True only when both ids are "none".
     */
    val off: Boolean get() = backgroundId == "none" && effectId == "none"
}
