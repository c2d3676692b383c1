package ru.garsario.garsario.feature.profile.data

/**
 * Identifies which field a [CardRow] represents.
 */
enum class CardField {
    /**
     * Declaration order sets ordinal and values() order, so reordering changes both.
     */
    SecondName, Phone, BirthDate,
    Gender, MaritalStatus, Bio,
}
