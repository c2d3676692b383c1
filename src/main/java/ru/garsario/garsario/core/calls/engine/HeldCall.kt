package ru.garsario.garsario.core.calls.engine

/** Удержанный звонок. */
data class HeldCall(
    val roomId: String,
    val title: String,
)
