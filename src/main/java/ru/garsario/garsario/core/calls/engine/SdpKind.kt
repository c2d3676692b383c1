/*
 * Marks which of the two roles a session description plays in an offer/answer exchange.
 */
package ru.garsario.garsario.core.calls.engine

enum class SdpKind { Offer, Answer }
