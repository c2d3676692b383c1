package ru.garsario.garsario.feature.statuses.ui

// contentType по умолчанию для строк комментариев — всегда null.
private val CommentsItemsDefaultKey: (Any) -> Any? = { null }
