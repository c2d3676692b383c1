package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer

/**
 * Отслеживание участников звонка для оповещений о входе/выходе. Первый снимок ([update])
 * лишь запоминает набор — не оповещает. Каждый следующий сравнивает по userId и возвращает
 * вошедших/вышедших; сброс при завершении звонка. При переходе в другую комнату и при
 * [direct] набор только запоминается, события не возвращаются.
 */
internal class PeerPresence {
    private var room: String? = null
    private var known: Map<String, CallPeer>? = null

    /** Вернуть изменения состава для [s]; пустой список - первый снимок, другая комната, прямой
     *  звонок или неактивный звонок. */
    fun update(s: CallEngineState, direct: Boolean): List<PeerChange> {
        // Clearing both keeps the next call's first snapshot silent.
        if (!s.active) { room = null; known = null; return emptyList() }
        // putIfAbsent keeps the first peer per userId; insertion order keeps joins in s.peers
        // order.
        val now = LinkedHashMap<String, CallPeer>().apply { s.peers.forEach { putIfAbsent(it.userId, it) } }
        val prev = known
        val sameRoom = room == s.roomId
        room = s.roomId
        known = now
        // State is saved before this return, so the next snapshot diffs against this one.
        if (prev == null || !sameRoom || direct) return emptyList()
        val events = ArrayList<PeerChange>()
        now.forEach { (id, p) -> if (id !in prev) events += PeerChange(p, true) }
        prev.forEach { (id, p) -> if (id !in now) events += PeerChange(p, false) }
        return events
    }
}
