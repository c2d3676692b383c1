/*
 * Pairs a nullable internet-connected flag with a list of per-connection costs, empty by default.
 */
package ru.garsario.garsario.core.net

data class MediaCostSnapshot(
    val connectedToInternet: Boolean?,
    val connections: List<MediaConnectionCost> = emptyList(),
)
