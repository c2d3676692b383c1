package ru.garsario.garsario.core.calls.engine

/** Фазы звонка. */
enum class CallPhase { Reaching, Ringing, Connecting, Recovering, Talking, NetLost }
