package ru.garsario.garsario.core.calls.sfu

/**
 * Equality compares both kind and scope; descriptors differing in either are unequal.
 */
data class SfuDescriptor136(val kind: SfuTopologyKind136, val scope: SfuScope136)
