/*
 * Lists the connected network connections, with their bearer and cost, through the COM network
 * list manager, calling interface methods by vtable slot with JNA. read initializes COM, asks
 * whether the manager is online, then walks the connection enumerator one item at a time. For each
 * connected item, readConnection maps the adapter GUID to a LUID, reads the interface row and, for
 * hardware bearers only, the cost flags. Every interface pointer passes through useCom, so each is
 * released once even when a check throws.
 */
package ru.garsario.garsario.core.net

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.ptr.ShortByReference
import com.sun.jna.win32.StdCallLibrary

/** Reads connection cost data through Windows COM; other platforms get an empty snapshot. */
internal class NativeMediaCostReader : MediaCostReader {

    /**
     * Any failed check propagates as IllegalStateException; this method does not catch it.
     */
    override fun read(): MediaCostSnapshot {
        // Only 64-bit Windows is read; every other platform gets a snapshot with null before COM
        // is touched.
        if (!Platform.isWindows() || Native.POINTER_SIZE != 8) return MediaCostSnapshot(null)
        val ole = Ole32.INSTANCE
        // The check sits outside the try, so CoUninitialize runs only after a successful
        // initialization.
        check(ole.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED).toInt() >= 0)
        try {
            val managerOut = PointerByReference()
            check(
                ole.CoCreateInstance(
                    Guid.GUID("{DCB00C01-570F-4A9B-8D69-199FDBA5723B}"),
                    null,
                    WTypes.CLSCTX_INPROC_SERVER,
                    Guid.GUID("{DCB00000-570F-4A9B-8D69-199FDBA5723B}"),
                    managerOut,
                ).toInt() >= 0,
            )
            // Release of the manager happens inside the try, before CoUninitialize.
            return useCom(managerOut.value) { manager ->
                val online = ShortByReference()
                // Slot 11 is the manager's online query, the same slot NativeInternetReader calls.
                check(call(manager, 11, online) == 0)
                // When offline, the walk is skipped and no connections are listed.
                if (online.value.toInt() == 0) return@useCom MediaCostSnapshot(connectedToInternet = false)

                val enumeration = PointerByReference()
                // Slot 9 on the manager returns an enumerator over its connections.
                check(call(manager, 9, enumeration) == 0)
                useCom(enumeration.value) { enumerator ->
                    val connections = mutableListOf<MediaConnectionCost>()
                    // At most 64 connections are walked; an enumerator that still yields items
                    // after that gives a null snapshot rather than a partial list.
                    repeat(64) {
                        val next = PointerByReference()
                        val fetched = IntByReference()
                        // Asks for one connection per call, so fetched is 0 or 1.
                        val hr = call(enumerator, 8, 1, next, fetched)
                        // Both 0 and 1 are accepted as results; a fetched count of 0 ends the walk
                        // with the collected list.
                        check(hr == 0 || hr == 1)
                        // For example, three items yield a list on the fourth call, when fetched
                        // drops to 0; only the connected ones among them are in the list.
                        if (fetched.value == 0) return@useCom MediaCostSnapshot(true, connections)
                        // Each fetched connection is released whether or not it is connected.
                        useCom(next.value) { connection ->
                            val connected = ShortByReference()
                            // Slot 9 on a connection reports whether it is connected.
                            check(call(connection, 9, connected) == 0)
                            if (connected.value.toInt() != 0) {
                                connections += readConnection(connection)
                            }
                        }
                    }
                    MediaCostSnapshot(null)
                }
            }
        } finally {
            ole.CoUninitialize()
        }
    }

    /**
     * Fails with IllegalStateException on any nonzero status, so one unreadable connection aborts
     * the whole read.
     */
    private fun readConnection(connection: Pointer): MediaConnectionCost {
        val guid = Guid.GUID()
        // Slot 12 writes the adapter GUID into the structure's native memory.
        check(call(connection, 12, guid) == 0)
        // Copies the native memory written by the call back into the structure fields.
        guid.read()
        val luid = LongByReference()
        // The LUID links the COM connection to the interface row that mediaBearer reads.
        check(ipHelper.ConvertInterfaceGuidToLuid(guid, luid) == 0)
        // The row is zeroed and the LUID goes at offset 0 as input; the memory is freed once
        // mediaBearer has read it.
        val bearer = com.sun.jna.Memory(1352L).use { row ->
            row.clear()
            row.setLong(0L, luid.value)
            check(ipHelper.GetIfEntry2(row) == 0)
            mediaBearer(row)
        }
        // Non-hardware bearers skip the cost query and keep their default cost.
        if (!bearer.hardware) return bearer
        // QueryInterface adds a reference to a second interface on the same object; the inner
        // useCom releases that reference, and the outer one releases the connection.
        val costOut = PointerByReference()
        check(
            Unknown(connection).QueryInterface(
                Guid.REFIID(Guid.IID("{DCB0000A-570F-4A9B-8D69-199FDBA5723B}")),
                costOut,
            ).toInt() >= 0,
        )
        val cost = useCom(costOut.value) { costInterface ->
            val flags = IntByReference()
            // Slot 3 fills in the cost flags as an int, which becomes the cost.
            check(call(costInterface, 3, flags) == 0)
            flags.value
        }
        return bearer.copy(cost = cost)
    }

    /** Runs [body] on a COM interface pointer and releases it afterwards. */
    private fun <T> useCom(pointer: Pointer?, body: (Pointer) -> T): T {
        // A null pointer throws before body runs; Release runs even if body throws.
        check(pointer != null)
        return try {
            body(pointer)
        } finally {
            Unknown(pointer).Release()
        }
    }

    /** Invokes a COM method by its vtable slot, passing the interface pointer first. */
    private fun call(pointer: Pointer, slot: Int, vararg arguments: Any?): Int {
        // Reads the vtable at offset 0, then the entry at slot times pointer size, e.g. slot 9 on
        // 64-bit is offset 72.
        val function = Function.getFunction(
            pointer.getPointer(0).getPointer(slot.toLong() * Native.POINTER_SIZE),
            Function.ALT_CONVENTION,
        )
        // The arguments are spread after the interface pointer, so they line up with the method's
        // parameters after the implicit this.
        return function.invokeInt(arrayOf(pointer, *arguments))
    }

    /**
     * Loaded lazily, so the library is only loaded once a connection is read.
     */
    private val ipHelper: CostIpHelper by lazy {
        Native.load("iphlpapi", CostIpHelper::class.java)
    }

    /**
     * Only the functions declared here are bound; NativeInternetReader also uses this interface
     * for GetIfEntry2.
     */
    interface CostIpHelper : StdCallLibrary {
        fun ConvertInterfaceGuidToLuid(guid: Guid.GUID, luid: LongByReference): Int
        fun GetIfEntry2(row: Pointer): Int
    }
}
