package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.platform.DesktopPrefs

/** Коллбек переключателя «Звук»: пишет значение в настройки десктопа. */
internal fun soundToggle(prefs: DesktopPrefs): (Boolean) -> Unit = prefs::setSound
