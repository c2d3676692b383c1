package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.platform.DesktopPrefs

/** Коллбек переключателя «Уведомления»: пишет значение в настройки десктопа. */
internal fun notificationsToggle(prefs: DesktopPrefs): (Boolean) -> Unit = prefs::setNotifications
