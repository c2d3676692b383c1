package ru.garsario.garsario.feature.games

/** Тип не используем — все элементы считаются одного вида. */
internal val NullContentType: (Any) -> Any? = { null }
