package ru.garsario.garsario.feature.statuses.ui

// contentType по умолчанию для строк чатов — всегда null.
private val ShareItemsDefaultKey: (Any) -> Any? = { null }
