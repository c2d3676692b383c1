/*
 * Checks the server's story-contacts state before a story is published, and turns publication
 * failures into Russian messages for the user. requireStoryContacts returns nothing when it
 * succeeds. It throws StoryContactsResponseInvalid when the JSON is malformed, and
 * StoryContactsUnavailable when the JSON is well formed but the contacts cannot be used.
 * storyPublicationError maps those exceptions, the protection and unconfirmed exceptions, HTTP
 * errors and I/O errors to one message string. The feature's own exception types are tested before
 * the generic HttpException and IOException branches.
 */
package ru.garsario.garsario.feature.statuses.data

import java.io.IOException
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors

/**
 * The now parameter lets expiry be tested against a fixed instant. For example, a validUntil five
 * seconds after now passes, and one equal to now fails.
 */
internal fun requireStoryContacts(
    source: JsonObject,
    now: Instant = Instant.now(),
) {
    // schemaVersion must be a JSON number equal to 1. A quoted "1", a missing key or any other
    // version is reported as an invalid response.
    val schema = (source["schemaVersion"] as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.intOrNull
    if (schema != 1) throw StoryContactsResponseInvalid()
    // All three flags are parsed before any is tested. A missing or quoted flag reports an invalid
    // response even when another flag is false.
    val booleans = listOf("selected", "available", "complete").map { name ->
        val primitive = source[name] as? JsonPrimitive
        if (primitive == null || primitive.isString) throw StoryContactsResponseInvalid()
        // booleanOrNull is null for an unquoted non-boolean literal such as a number, and that is
        // also reported as an invalid response.
        primitive.booleanOrNull ?: throw StoryContactsResponseInvalid()
    }
    // Well-formed flags that are not all true mean the contacts are unavailable, not that the
    // response is malformed.
    if (!booleans.all { it }) throw StoryContactsUnavailable()
    // A missing or non-text validUntil, or text that Instant.parse rejects, becomes an invalid
    // response, because runCatching turns a parse failure into null.
    val validUntil = source.text("validUntil")
        ?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
        ?: throw StoryContactsResponseInvalid()
    // A validUntil equal to now already counts as expired.
    if (!validUntil.isAfter(now)) throw StoryContactsUnavailable()
}

/**
 * For an HttpException, the server's error code from ApiErrors.message is tested first, and the
 * status code is used only when that code is not recognised. Three server codes share the
 * refresh-contacts message that StoryContactsUnavailable also uses.
 */
internal fun storyPublicationError(error: Exception): String = when (error) {
    is StoryProtectionUnavailable -> "Сервер не подтвердил защищённый формат историй. Попробуйте позже."
    is StoryContactsResponseInvalid -> "Не удалось проверить состояние контактов. Попробуйте ещё раз."
    is StoryPublicationUnconfirmed ->
        "Сервер не подтвердил публикацию. Проверьте ленту перед повторной отправкой."
    is StoryContactsUnavailable ->
        "Обновите контакты историй на выбранном телефоне и повторите отправку."
    is HttpException -> when (ApiErrors.message(error)) {
        "source_conflict", "story_publication_not_available", "mobile_source_required" ->
            "Обновите контакты историй на выбранном телефоне и повторите отправку."
        "revision_conflict" -> "Список контактов изменился. Повторите отправку."
        "story_daily_limit" -> "Достигнут дневной лимит историй. Попробуйте позже."
        "invalid_story_asset" -> "Сервер не принял файл истории. Повторите отправку или выберите другой файл."
        else -> when (error.code()) {
            // Any status not listed here, including 5xx, gets the generic retry message.
            401, 403 -> "Сервер отклонил публикацию. Проверьте доступ к аккаунту и повторите."
            413 -> "Файл слишком большой. Выберите файл меньшего размера."
            429 -> "Слишком много запросов. Попробуйте позже."
            else -> "Не удалось выложить историю. Попробуйте ещё раз."
        }
    }
    is IOException -> "Не удалось связаться с сервером. Проверьте подключение и повторите."
    else -> "Не удалось выложить историю. Попробуйте ещё раз."
}
