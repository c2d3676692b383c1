/*
 * Network connection kinds reported by the platform and emitted by watchers.
 */
package ru.garsario.garsario.core.net

enum class NetKind { None, Wifi, Mobile, Vpn, Other }
