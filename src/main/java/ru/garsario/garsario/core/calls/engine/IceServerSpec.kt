package ru.garsario.garsario.core.calls.engine

/** STUN/TURN-сервер. */
data class IceServerSpec(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
