package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallPeer

/** Событие "участник зашёл/вышел". */
internal data class PeerChange(val peer: CallPeer, val joined: Boolean)
