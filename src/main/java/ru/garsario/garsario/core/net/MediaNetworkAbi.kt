/*
 * Vtable slots and interface-row offsets for the COM connection and cost reads; slot numbers count
 * pointers, and row values count bytes.
 */
package ru.garsario.garsario.core.net

/**
 * These are vtable slot indexes and native row byte offsets, so changing any of them misreads
 * memory.
 */
object MediaNetworkAbi {
    const val MANAGER_ONLINE = 11
    const val MANAGER_CONNECTIONS = 9
    const val CONNECTION_CONNECTED = 9
    const val CONNECTION_ADAPTER = 12
    const val ENUM_NEXT = 8
    const val COST_GET = 3
    const val ROW_SIZE = 1352L
    const val ROW_FLAGS = 1152L
    const val ROW_TYPE = 1128L
    const val WWANPP = 0x00f3
    const val WWANPP2 = 0x00f4
}
