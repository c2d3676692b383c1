/*
 * Gender choices with display labels. Unspecified sends no API value.
 */
package ru.garsario.garsario.feature.auth.ui

enum class Gender(val label: String, val apiValue: String?) {
    Male("Мужской", "male"),
    Female("Женский", "female"),
    Unspecified("Не указан", null),
}
