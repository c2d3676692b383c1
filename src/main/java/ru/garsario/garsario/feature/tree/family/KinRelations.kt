/*
 * Maps relation keys to Russian display labels, groups the keys into father, mother, sibling,
 * child and spouse lists, and derives a gender string from a key. A key found in neither gender
 * set, such as "spouse", gets "unspecified".
 */
package ru.garsario.garsario.feature.tree.family

/**
 * Relation keys, their display labels and the gender implied by each relation.
 */
object KinRelations {
    /**
     * linkedMapOf keeps insertion order, so iterating labels yields relations in the declared
     * order, with spouse last.
     */
    val labels: Map<String, String> = linkedMapOf(
        "father" to "Отец",
        "adoptedfather" to "Приёмный отец",
        "mother" to "Мать",
        "adoptedmother" to "Приёмная мать",
        "brother" to "Брат",
        "stepbrother" to "Сводный брат",
        "sister" to "Сестра",
        "stepsister" to "Сводная сестра",
        "son" to "Сын",
        "adoptedson" to "Приёмный сын",
        "daughter" to "Дочь",
        "adopteddaughter" to "Приёмная дочь",
        "spouse" to "Супруг(а)",
    )

    /**
     * Unlike labels, this ordering leaves out spouse.
     */
    val order: List<String> = listOf(
        "father", "adoptedfather", "mother", "adoptedmother",
        "brother", "stepbrother", "sister", "stepsister",
        "son", "adoptedson", "daughter", "adopteddaughter",
    )

    val father = listOf("father", "adoptedfather")
    val mother = listOf("mother", "adoptedmother")
    val siblings = listOf("brother", "stepbrother", "sister", "stepsister")
    val children = listOf("son", "adoptedson", "daughter", "adopteddaughter")
    val spouse = listOf("spouse")

    private val male = setOf("father", "adoptedfather", "brother", "stepbrother", "son", "adoptedson")
    private val female = setOf("mother", "adoptedmother", "sister", "stepsister", "daughter", "adopteddaughter")

    /**
     * Male is checked first; "spouse" or an unknown key falls through to "unspecified", and
     * spouseGenderFor derives a spouse's gender from the anchor instead.
     */
    fun genderOf(relation: String): String = when {
        male.contains(relation) -> "male"
        female.contains(relation) -> "female"
        else -> "unspecified"
    }

    /** Spouse gendered opposite the anchor; unspecified when the anchor is neither male nor female. */
    fun spouseGenderFor(anchorGender: String?): String = when (anchorGender) {
        "male" -> "female"
        "female" -> "male"
        else -> "unspecified"
    }

    /**
     * An unknown key is shown as itself, so "cousin" displays as "cousin".
     */
    fun label(relation: String): String = labels[relation] ?: relation
}
