package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.platform.DesktopPrefs

/** Коллбек переключателя «Сворачивать в трей при закрытии»: пишет значение в настройки десктопа. */
internal fun closeToTrayToggle(prefs: DesktopPrefs): (Boolean) -> Unit = prefs::setCloseToTray
