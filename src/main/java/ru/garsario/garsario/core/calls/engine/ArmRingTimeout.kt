/*
 * After the given delay, ends a call whose talk never started, reporting no answer only if this
 * side initiated, the server acknowledged and no peers joined.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

suspend fun GroupCallEngine.armRingTimeout(ms: Long) {
    delay(ms)
    ringTimeout = null
    if (active && talkStartedAt == null) {
        val noAnswer = initiator && serverAckAt != null && peers.isEmpty()
        if (noAnswer) lastError = "Не отвечает"
        log.add(if (noAnswer) "не отвечает — завершаем" else "разговор не начался за отведённое время — завершаем")
        leaveNow()
    }
}
