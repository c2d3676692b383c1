/*
 * Turns a merge failure reason code into a Russian message for the user, and every message says
 * the first conversation was kept. Several codes share one text: both unsupported codes, both full
 * codes, and the ended and stale codes.
 */
package ru.garsario.garsario.core.calls.engine

/**
 * Maps a merge failure reason code to user-facing text; unknown or missing codes get
 * a generic message that offers a retry.
 */
fun mergeFailureText(reason: String?): String = when (reason) {
    "unsupported_requester" ->
        "У собеседника пока нет поддержки объединения. Первый разговор сохранён."
    "unsupported_caller" ->
        "У собеседника пока нет поддержки объединения. Первый разговор сохранён."
    "full" ->
        "В звонке нет свободного места. Первый разговор сохранён."
    "source_ended" ->
        "Один из вызовов уже изменился. Первый разговор сохранён."
    "target_full" ->
        "В звонке нет свободного места. Первый разговор сохранён."
    "target_ended" ->
        "Один из вызовов уже изменился. Первый разговор сохранён."
    "stale_session" ->
        "Один из вызовов уже изменился. Первый разговор сохранён."
    "timeout" ->
        "Объединение не подтвердилось вовремя. Первый разговор сохранён."
    // A missing reason and any unrecognised code get the same generic text, which adds that the
    // merge can be retried.
    null ->
        "Не удалось объединить звонки. Первый разговор сохранён; можно повторить."
    else ->
        "Не удалось объединить звонки. Первый разговор сохранён; можно повторить."
}
