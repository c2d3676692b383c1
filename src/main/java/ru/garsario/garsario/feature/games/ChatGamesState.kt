/*
 * Immutable snapshot of the games screen: the kinds and games listed, the selected game id with
 * its party, and the request flags.
 */
package ru.garsario.garsario.feature.games

import kotlinx.serialization.json.JsonObject

data class ChatGamesState(
  val kinds: List<ChatGameKind> = emptyList(),
  val games: List<JsonObject> = emptyList(),
  val selected: String? = null,
  val party: JsonObject? = null,
  val available: Boolean = false,
  val loading: Boolean = true,
  val posting: Boolean = false,
  val error: String? = null,
)
