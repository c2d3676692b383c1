/*
 * Turns the current network snapshot, socket state and latest probe outcome into one connection
 * status. Hard offline signals are checked first, then a socket that is down during an active
 * session, and every other case reports Online.
 */
package ru.garsario.garsario.core.net

/**
 * Maps network state, socket state and recent probe evidence to a [NetStatus].
 * Server-side failures are only reported after repeated, fresh failures lasting at least 15 seconds.
 */
fun connectionStatus(
    network: NetworkSnapshot,
    socketConnected: Boolean?,
    sessionActive: Boolean,
    result: ProbeResult?,
    consecutive: Int,
    failureAgeMs: Long,
    evidenceFresh: Boolean,
): NetStatus = when {
    // Only an explicit false means offline; null (unknown) falls through to the later checks.
    network.present == false -> NetStatus.NoInternet
    // Behind a captive portal, only a fresh Reachable or ClientError probe keeps the app out of
    // NoInternet.
    network.captivePortal &&
        (!evidenceFresh || result != ProbeResult.Reachable && result != ProbeResult.ClientError) ->
        NetStatus.NoInternet
    // Only an active session whose socket is not confirmed connected can yield a failure status;
    // without a session, or with a live socket, the result is Online whatever the probe says.
    sessionActive && socketConnected != true -> when {
        // Unknown socket or network state reports Online rather than a failure.
        socketConnected == null || network.present == null -> NetStatus.Online
        // Both server statuses need two or more failures, the first at least 15 s old (e.g. 20_000
        // ms passes, 14_999 does not).
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L &&
            result == ProbeResult.ServiceUnavailable -> NetStatus.ServiceUnavailable
        // NoServer also needs a validated network, so an Unreachable probe on an unvalidated
        // network stays Reconnecting.
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L &&
            network.validated == true && result == ProbeResult.Unreachable -> NetStatus.NoServer
        else -> NetStatus.Reconnecting
    }
    else -> NetStatus.Online
}
