/*
 * Tells whether voice media goes directly, through a relay, or by a route not yet known.
 */
package ru.garsario.garsario.core.calls.engine

enum class VoicePath { Direct, Relay, Unknown }
