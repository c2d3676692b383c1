/*
 * Internal anchor states: Closed, or either Open or Full at the start or end side.
 */
package ru.garsario.garsario.feature.chats.ui.list

internal enum class RowAnchor { Closed, StartOpen, EndOpen, StartFull, EndFull }
