package ru.garsario.garsario.core.net

/**
 * Maps network state, socket state and recent probe evidence to a [NetStatus].
 * Server-side failures are only reported after repeated, fresh failures lasting at least 15 seconds.
 */
fun connectionStatus111(
    network: NetworkSnapshot111,
    socketConnected: Boolean?,
    sessionActive: Boolean,
    result: ProbeResult111?,
    consecutive: Int,
    failureAgeMs: Long,
    evidenceFresh: Boolean,
): NetStatus = when {
    // Only an explicit false means offline; null (unknown) falls through to the later checks.
    network.present == false -> NetStatus.NoInternet
    // Behind a captive portal, only a fresh Reachable or ClientError probe keeps the app out of
    // NoInternet.
    network.captivePortal &&
        (!evidenceFresh || result != ProbeResult111.Reachable && result != ProbeResult111.ClientError) ->
        NetStatus.NoInternet
    sessionActive && socketConnected != true -> when {
        // Unknown socket or network state reports Online rather than a failure.
        socketConnected == null || network.present == null -> NetStatus.Online
        // Both server statuses need two or more failures, the first at least 15 s old (e.g. 20_000
        // ms passes, 14_999 does not).
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L &&
            result == ProbeResult111.ServiceUnavailable -> NetStatus.ServiceUnavailable
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L &&
            network.validated == true && result == ProbeResult111.Unreachable -> NetStatus.NoServer
        else -> NetStatus.Reconnecting
    }
    else -> NetStatus.Online
}
