/*
 * HTTP status plus a body, which is present only for a 200 whose content parsed as a JSON object.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.json.JsonObject

internal data class TargetReply(val code: Int, val body: JsonObject?) {
    /**
     * The body is left out, so logging a reply shows only its status code.
     */
    override fun toString(): String = "TargetReply(code=$code)"
}
