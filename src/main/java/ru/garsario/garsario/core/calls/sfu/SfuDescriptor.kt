/*
 * Pairs an SFU topology kind with a scope; data-class equality and hashing compare both fields.
 */
package ru.garsario.garsario.core.calls.sfu

data class SfuDescriptor(val kind: SfuTopologyKind, val scope: SfuScope)
