/*
 * Turns a checker move into a JSON command. A null destination is written as explicit JSON null,
 * e.g. from 5, to null, die 3 gives "to":null.
 */
package ru.garsario.garsario.feature.games

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal data class CheckerMove(val from: Int, val to: Int?, val die: Int) {
  fun command(): JsonObject =
    buildJsonObject {
      put("type", "move")
      put("from", from)
      put("to", to?.let(::JsonPrimitive) ?: JsonNull)
      put("die", die)
    }
}
