package ru.garsario.garsario.feature.calls.screen

/** What the user is doing with a call when the connection is missing. */
enum class CallOperation { ACCEPT, START, RESUME }
