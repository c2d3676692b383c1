package ru.garsario.garsario.feature.moderation.ui

/**
 * Default content type for LazyList items: always null.
 *
 * For example of usage, see [androidx.compose.foundation.lazy.items].
 */
internal val DefaultContentType: (Any?) -> Void? = { _: Any? -> null }
