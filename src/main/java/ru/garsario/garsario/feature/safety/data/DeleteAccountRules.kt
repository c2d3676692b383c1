/*
 * Gates account deletion on typing the confirmation word and builds the request body carrying that
 * word.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Подтверждение удаления аккаунта вводом контрольного слова. */
object DeleteAccountRules {
    const val CONFIRM_WORD = "УДАЛИТЬ"
    /**
     * Trims and uppercases first, so " удалить " passes.
     */
    fun canSubmit(input: String): Boolean = input.trim().uppercase() == CONFIRM_WORD
    fun body(): JsonObject = buildJsonObject { put("confirm", CONFIRM_WORD) }
}
