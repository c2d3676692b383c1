/*
 * Models a 36-card Durak card parsed from its code. It derives display text and court-card images
 * from the rank, and decides whether it covers an attacking card.
 */
package ru.garsario.garsario.feature.games

internal data class DurakCard(val code: String, val rank: String, val suit: CardSuit) {
  val index: String
    get() =
      when (rank) {
        "A" -> "Т"
        "J" -> "В"
        "K" -> "К"
        "Q" -> "Д"
        else -> rank
      }

  val portrait: String?
    get() =
      when (rank) {
        "J" -> "games/game_court_jack.webp"
        "Q" -> "games/game_court_queen.webp"
        "K" -> "games/game_court_king.webp"
        else -> null
      }

  val description: String
    get() {
      val value =
        when (rank) {
          "A" -> "Туз"
          "J" -> "Валет"
          "Q" -> "Дама"
          "K" -> "Король"
          else -> rank
        }
      return "$value ${suit.spoken}"
    }

  /**
   * Same suit: the higher rank in DurakRanks wins. Different suits: only a trump defender wins, so
   * a trump 6 beats a plain ace; a null trump never wins across suits.
   */
  fun beats(attack: DurakCard, trump: CardSuit?): Boolean =
    if (suit == attack.suit) DurakRanks.indexOf(rank) > DurakRanks.indexOf(attack.rank)
    else suit == trump
}

/** Достоинства колоды из 36 карт по старшинству. */
internal val DurakRanks = listOf("6", "7", "8", "9", "10", "J", "Q", "K", "A")

/** Карта по коду «достоинство + масть» («10H», «QS»); неизвестный код — null. */
internal fun durakCard(code: String?): DurakCard? {
  if (code == null || code.length < 2) return null
  // The last character is the suit; the rest must be a listed rank, so "1H" gives null.
  val rank = code.dropLast(1)
  val suit = CardSuit.entries.firstOrNull { it.code == code.last() } ?: return null
  return if (rank in DurakRanks) DurakCard(code, rank, suit) else null
}
