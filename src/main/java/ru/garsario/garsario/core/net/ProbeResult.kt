/*
 * Four possible outcomes of a network probe, from reachable to unreachable.
 */
package ru.garsario.garsario.core.net

/**
 * Declaration order fixes ordinals; reordering changes any ordinal-based comparison.
 */
enum class ProbeResult {
    Reachable, ClientError, ServiceUnavailable, Unreachable,
}
