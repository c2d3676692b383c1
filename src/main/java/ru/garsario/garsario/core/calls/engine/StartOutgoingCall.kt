/*
 * Starts an outgoing call: ends the previous call first, launches the join, then opens the call
 * screen unless minimized.
 */
package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.app.nav.CallRoute

internal suspend fun startOutgoingCall(
    engine: GroupCallEngine,
    minimized: Boolean,
    chatId: String,
    video: Boolean,
    title: String,
    direct: Boolean,
    selected: GroupCallEngine.SelectedJoin,
) {
    // A minimized start is ignored while a call is active.
    if (minimized && engine.active) return
    engine.finishPreviousCall(chatId)
    engine.launchJoin(chatId, video, title, true, direct, selected)
    if (!minimized) engine.nav.open(CallRoute(chatId, title, video, false, direct))
}
