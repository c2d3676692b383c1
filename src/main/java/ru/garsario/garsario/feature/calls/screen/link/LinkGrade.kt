package ru.garsario.garsario.feature.calls.screen.link

/** Оценка звена связи. */
enum class LinkGrade { Unknown, Good, Ringing, Weak, Broken }
