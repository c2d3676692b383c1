/*
 * IllegalArgumentException whose message is one of two fixed codes, chosen by scopeMismatch, which
 * defaults to false.
 */
package ru.garsario.garsario.core.calls.sfu

class SfuWireException(val scopeMismatch: Boolean = false) : IllegalArgumentException(
  if (scopeMismatch) "sfu136_wire_scope" else "sfu136_wire_protocol",
)
