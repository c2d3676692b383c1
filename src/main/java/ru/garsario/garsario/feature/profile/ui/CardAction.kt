package ru.garsario.garsario.feature.profile.ui

/** Действие карточки контакта. */
enum class CardAction { Write, Call }
