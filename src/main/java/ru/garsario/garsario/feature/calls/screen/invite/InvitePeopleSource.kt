package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonObject

/**
 * Источник людей для приглашения. Данные отдаёт как есть:
 * сборку в [InvitePerson] делает [personOf].
 */
interface InvitePeopleSource {

    /** id текущего пользователя. */
    fun myId(): String?

    /** Записи истории звонков. */
    suspend fun recentCalls(): List<JsonObject>

    /** Все пользователи сервера. */
    suspend fun everyone(): List<JsonObject>
}
