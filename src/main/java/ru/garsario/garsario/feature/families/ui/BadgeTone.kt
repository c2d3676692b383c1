package ru.garsario.garsario.feature.families.ui

/** Тон бейджа семьи. */
internal enum class BadgeTone { Primary, Secondary, Warning, Error }
