/*
 * Lists the three chat games, each with a wire identifier, a Russian display name, a short
 * description and a glyph pair.
 */
package ru.garsario.garsario.feature.games

enum class ChatGameKind(
    val wire: String,
    val label: String,
    val description: String,
    val glyph: String
) {
    Gomoku("gomoku", "Крестики-нолики", "Бесконечное поле · пять в ряд", "✕ ○"),
    Backgammon("backgammon", "Длинные нарды", "Два игрока · 15 шашек", "◒ ◓"),
    Durak("durak", "Подкидной дурак", "2–6 игроков · колода из 36 карт", "♠ ♥")
}
