/*
 * Three topology kinds; declaration order sets each constant's ordinal, starting with Pending.
 */
package ru.garsario.garsario.core.calls.sfu

enum class SfuTopologyKind { Pending, Mesh, Janus }
