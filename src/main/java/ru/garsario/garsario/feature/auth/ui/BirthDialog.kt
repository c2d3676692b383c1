/*
 * Enumerates the three birth dialog states: none, date, or year only.
 */
package ru.garsario.garsario.feature.auth.ui

internal enum class BirthDialog { None, Date, Year }
