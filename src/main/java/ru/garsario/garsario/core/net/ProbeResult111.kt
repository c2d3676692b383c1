package ru.garsario.garsario.core.net

/**
 * Declaration order fixes ordinals; reordering changes any ordinal-based comparison.
 */
enum class ProbeResult111 {
    Reachable, ClientError, ServiceUnavailable, Unreachable,
}
