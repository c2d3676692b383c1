package ru.garsario.garsario.core.calls.engine

/** Сигнальное состояние подключения. */
enum class RtcSignalingState { Stable, HaveLocalOffer, HaveLocalPranswer, HaveRemoteOffer, HaveRemotePranswer, Closed }
