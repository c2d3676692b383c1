package ru.garsario.garsario.feature.profile.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object ProfileSettings {
    const val NOTIFICATIONS = "notifications"
    const val PRIVACY = "privacy"

    /** notifications: ключ → подпись. */
    val notificationItems = linkedMapOf(
        "messages" to "Сообщения",
        "calls" to "Звонки",
        "tree" to "Заявки и изменения древа",
        "membership" to "Заявки на вступление",
        "feed" to "Лента и комментарии",
        "events" to "Мероприятия",
    )

    /** notifications: по умолчанию включено. */
    const val NOTIFICATIONS_DEFAULT = true

    /** privacy: видимость полей профиля (true = показывать, по умолчанию скрыто). */
    val privacyItems = linkedMapOf(
        "showPhone" to "Телефон",
        "showBirthDate" to "Дата рождения",
        "showGender" to "Пол",
        "showMaritalStatus" to "Семейный статус",
        "showBio" to "О себе",
    )

    /** privacy: по умолчанию скрыто. */
    const val PRIVACY_DEFAULT = false

    /** privacy: скрыть «был(а) в сети». */
    const val HIDE_LAST_SEEN = "hideLastSeen"

    /** Читает нужную секцию настроек в карту ключ → включено; ключи без значения = [default]. */
    fun readFlags(settings: JsonObject?, section: String, keys: Collection<String>, default: Boolean): Map<String, Boolean> {
        // A missing or non-object section gives default for every key; the result always holds
        // exactly the given keys.
        val obj = settings?.get(section) as? JsonObject
        return keys.associateWith { k ->
            val p = obj?.get(k) as? JsonPrimitive
            // String values such as "true", null and non-boolean literals all fall back to
            // default.
            if (p == null || p.isString) default else p.booleanOrNull ?: default
        }
    }

    /** Копия настроек, где в секции [section] поверх старых значений записаны [flags]. */
    fun withFlags(settings: JsonObject?, section: String, flags: Map<String, Boolean>): JsonObject {
        // Other sections are carried over; a section that is not an object is replaced whole.
        val base = settings ?: JsonObject(emptyMap())
        val old = base[section] as? JsonObject ?: JsonObject(emptyMap())
        // On a key clash the new flag wins; keys absent from flags keep their old values.
        val merged = JsonObject(old + flags.mapValues { JsonPrimitive(it.value) })
        return JsonObject(base + (section to merged))
    }
}
