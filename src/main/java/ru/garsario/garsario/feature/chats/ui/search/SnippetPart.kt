package ru.garsario.garsario.feature.chats.ui.search

/** Кусок сниппета для UI: [match] = true — совпадение с запросом. */
data class SnippetPart(val text: String, val match: Boolean)
