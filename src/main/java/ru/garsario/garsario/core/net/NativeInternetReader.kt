/*
 * Reads the Windows routing table through iphlpapi to decide whether a route covers the whole
 * address space and to fingerprint the current routes, then cross-checks the result with the COM
 * network list manager. read takes a route snapshot, queries the manager only when routes are
 * present, and reads the routes again to make sure they did not change. The salt lives as long as
 * the reader, so path ids are comparable only between reads from one instance.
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
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.ptr.ShortByReference
import com.sun.jna.win32.StdCallLibrary
import java.security.SecureRandom

class NativeInternetReader : InternetReader {
    /**
     * A fresh random salt per instance means path ids from different readers never match.
     */
    private val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Loaded on first use, so other platforms never load iphlpapi.
     */
    private val ipHelper: InternetIpHelper by lazy { Native.load("iphlpapi", InternetIpHelper::class.java) }
    /**
     * A second binding to the same library, used here only for GetIfEntry2.
     */
    private val interfaces: NativeMediaCostReader.CostIpHelper by lazy {
        Native.load("iphlpapi", NativeMediaCostReader.CostIpHelper::class.java)
    }

    override fun read(): NetworkSnapshot {
        // Only 64-bit Windows is read, and elsewhere all three fields stay null.
        if (!Platform.isWindows() || Native.POINTER_SIZE != 8) return unknownInternet()
        val first = readRoutes()
        // Without a covering route the network list manager is never queried and confirmed stays
        // null.
        if (first.present != true) return first
        // Any failure of the query, including native linkage errors, counts as not online.
        val online = try {
            nlmPositive()
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
        if (!online) return first
        // The second read also supplies present and pathId, so the returned snapshot describes the
        // routes as they were after the query.
        val second = readRoutes()
        // Confirmed only when the routing table is unchanged across the NLM query.
        return second.copy(validated = if (second.present == true && second.pathId == first.pathId) true else null)
    }

    internal fun readRoutes(): NetworkSnapshot {
        val output = PointerByReference()
        // Family 0 requests rows of every family, and a nonzero status throws.
        check(ipHelper.GetIpForwardTable2(0, output) == 0)
        // A zero status with a null table fails with IllegalStateException before anything needs
        // freeing.
        val table = checkNotNull(output.value)
        try {
            return decodeRoutes(table, salt) { luid ->
                Memory(MediaNetworkAbi.ROW_SIZE).use { row ->
                    row.clear()
                    // The LUID at offset 0 tells GetIfEntry2 which interface row to fill in.
                    row.setLong(0, luid)
                    check(interfaces.GetIfEntry2(row) == 0)
                    // Offset 1156 holds the operational status, as named in InternetAbi.
                    val operStatus = row.getInt(1156)
                    // Statuses outside 1..7, or equal to 4, throw, and only 1 counts as up.
                    check(operStatus in 1..7 && operStatus != 4)
                    // A failed check here propagates out of decodeRoutes and read, where
                    // InternetWatch turns it into unknown.
                    operStatus == 1
                }
            }
        } finally {
            // The table is freed even when decoding or an interface lookup throws.
            ipHelper.FreeMibTable(table)
        }
    }

    private fun nlmPositive(): Boolean {
        val ole = Ole32.INSTANCE
        // A failed initialization throws before the try, so CoUninitialize only balances a
        // successful call.
        check(ole.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED).toInt() >= 0)
        try {
            val output = PointerByReference()
            // CLSCTX value 1 asks for an in-process server.
            check(ole.CoCreateInstance(
                Guid.GUID("{DCB00C01-570F-4A9B-8D69-199FDBA5723B}"),
                null,
                1,
                Guid.GUID("{DCB00000-570F-4A9B-8D69-199FDBA5723B}"),
                output,
            ).toInt() >= 0)
            val manager = checkNotNull(output.value)
            try {
                val result = ShortByReference()
                // Vtable slot 11 of the network list manager reports internet connectivity.
                val method = manager.getPointer(0).getPointer(11L * Native.POINTER_SIZE)
                val function = Function.getFunction(method, StdCallLibrary.STDCALL_CONVENTION)
                // A nonzero HRESULT throws, and read counts that as not online.
                check(function.invokeInt(arrayOf<Any>(manager, result)) == 0)
                return result.value.toInt() != 0
            } finally {
                // The manager is released even when the vtable call fails.
                Unknown(manager).Release()
            }
        } finally {
            // Runs on every path after a successful initialization, and only after the manager has
            // been released.
            ole.CoUninitialize()
        }
    }

    interface InternetIpHelper : StdCallLibrary {
        fun GetIpForwardTable2(family: Short, table: PointerByReference): Int
        fun FreeMibTable(table: Pointer)
    }
}
