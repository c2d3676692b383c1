package ru.garsario.garsario.core.push

internal interface TargetTransport076 {
    /**
     * In TargetHttp076, chat and message must both pass targetHint076 or the call throws.
     */
    suspend fun get(chat: String, message: String, bearer: String): TargetReply076
}
