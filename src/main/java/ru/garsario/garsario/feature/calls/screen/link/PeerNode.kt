package ru.garsario.garsario.feature.calls.screen.link

/**
 * Один узел цепи: значок, имя, оценка самой точки ([dot]) и оценка
 * линии ([line]).
 */
data class PeerNode(
    val badge: String,
    val name: String,
    val dot: LinkGrade,
    val line: LinkGrade,
)
