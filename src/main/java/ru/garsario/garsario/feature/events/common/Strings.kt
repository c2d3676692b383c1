package ru.garsario.garsario.feature.events.common

/** Подписи диалогов выбора даты и времени. */
internal object Strings {
    object common {
        const val ok = "ОК"
        const val cancel = "Отмена"
    }

    object events {
        const val pickTime = "Время"
    }
}
