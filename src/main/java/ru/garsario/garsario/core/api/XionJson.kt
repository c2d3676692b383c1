package ru.garsario.garsario.core.api

import kotlinx.serialization.json.Json

/**
 * Общая настройка Json для API.
 */
val xionJson = Json {
    // Extra fields in server replies, such as refresh responses, are skipped instead of failing
    // the parse.
    ignoreUnknownKeys = true
    explicitNulls = false       // null не пишем
    coerceInputValues = true    // неподходящие значения заменяются дефолтом
    isLenient = true
    encodeDefaults = false      // не шлём то, что совпало с дефолтом
}
