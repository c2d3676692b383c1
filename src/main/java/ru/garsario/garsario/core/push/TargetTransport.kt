/*
 * Fetches one message by chat and message id with a bearer token.
 */
package ru.garsario.garsario.core.push

internal interface TargetTransport {
    /**
     * In TargetHttp, chat and message must both pass targetHint or the call throws.
     */
    suspend fun get(chat: String, message: String, bearer: String): TargetReply
}
