package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.storage.LocalSettings

/** Сохранить настройку возврата в плавающее окно звонка. */
internal suspend fun saveFloatingCallReturn(local: LocalSettings, floating: Boolean) {
    // Callers need a coroutine scope; the flag is passed through unchanged.
    local.setFloatingCallReturn(floating)
}
