package ru.garsario.garsario.core.net

import com.sun.jna.Platform
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Windows-реализация. Определение типа канала — по сетевым интерфейсам (JDK `java.net`).
 * Опрос раз в 2 с; смена набора/типа активных интерфейсов → событие.
 */
class WindowsNetPlatform : NetPlatform {

    private companion object {
        val VPN_MARKS = listOf(
            "vpn", "tap-", "tap ", "wintun", "wireguard", "openvpn", "tun",
            "ppp", "xray", "v2ray", "outline", "amnezia",
        )

        val WIFI_MARKS = listOf("wi-fi", "wifi", "wireless", "wlan", "802.11", "беспровод")
        val MOBILE_MARKS = listOf("mobile broadband", "wwan", "lte", "мобильн")
    }

    // Снимок канала: тип + сигнатура (id маршрута либо набор адресов адаптеров).
    // Без сигнатуры `watch()` не видит смену адаптера, если тип канала не поменялся.
    private data class Snapshot(val kind: NetKind, val path: String)

    private val reader = NativeInternetReader()

    /** Возвращает снимок канала: тип + сигнатуру маршрута. При [checkRoutes] на Windows
     *  id маршрута берётся через [NativeInternetReader]; иначе (или при ошибке) сигнатура
     *  строится по адресам активных адаптеров. */
    private fun snapshot(checkRoutes: Boolean = false): Snapshot {
        /**
         * An interface whose flags throw is treated as down.
         */
        val up = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
        // оставляем только адаптеры, у которых есть адрес помимо link-local и loopback
        val ifaces = up.filter { i ->
            Collections.list(i.inetAddresses).any { !it.isLinkLocalAddress && !it.isLoopbackAddress }
        }
        /**
         * Every no-address state yields an equal snapshot, so staying offline fires no repeated
         * `onLost`.
         */
        if (ifaces.isEmpty()) return Snapshot(NetKind.None, "")
        val kinds = ifaces.map { kindOf(it) }
        /**
         * Priority is Vpn > Wifi > Mobile > Other, so Wi-Fi plus a tunnel reports Vpn.
         */
        val kind = when {
            NetKind.Vpn in kinds -> NetKind.Vpn
            NetKind.Wifi in kinds -> NetKind.Wifi
            NetKind.Mobile in kinds -> NetKind.Mobile
            else -> NetKind.Other
        }
        // id активного маршрута читается только по запросу и только на Windows
        val route: String? = if (checkRoutes && Platform.isWindows()) {
            runCatching { reader.readRoutes().pathId }.getOrNull()
        } else null
        // отражаем релевантные адаптеры в сигнатуре, чтобы реагировать
        // на «другой физический адаптер» даже при том же kind.
        val ip = ifaces.map { i ->
            val addrs = Collections.list(i.inetAddresses)
                .filter { !it.isLinkLocalAddress }
                .map { it.hostAddress }
                .sorted()
                .joinToString(",")
            "${i.name}=$addrs"
        }.sorted().joinToString("|")
        val sig = route ?: ip
        return Snapshot(kind, sig)
    }

    private fun kindOf(i: NetworkInterface): NetKind {
        val n = ("${i.name} ${i.displayName ?: ""}").lowercase()
        // VPN checks run before the Wi-Fi and mobile marks, so a name matching both counts as Vpn.
        if (VPN_MARKS.any { n.contains(it) }) return NetKind.Vpn
        // любой адаптер, помеченный Java как virtual, считается VPN
        if (i.isVirtual) return NetKind.Vpn
        // интерфейсы с флагом POINTOPOINT считаются туннелями, даже если
        // в имени адаптера нет VPN-подстроки
        if (runCatching { i.isPointToPoint }.getOrDefault(false)) return NetKind.Vpn
        if (WIFI_MARKS.any { n.contains(it) }) return NetKind.Wifi
        if (MOBILE_MARKS.any { n.contains(it) }) return NetKind.Mobile
        return NetKind.Other
    }

    override fun activeKind(): NetKind = snapshot().kind

    override fun watch(listener: NetPlatform.Listener): AutoCloseable {
        // A daemon thread does not keep the JVM alive.
        val timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "xion-netwatch").apply { isDaemon = true }
        }
        // Only the single executor thread reads and writes this, one tick at a time.
        var last: Snapshot? = null
        timer.scheduleWithFixedDelay({
            // A failed snapshot skips the tick without touching `last`, so the next tick compares
            // against the last good one.
            val now = runCatching { snapshot(true) }.getOrNull() ?: return@scheduleWithFixedDelay
            val prev = last
            last = now
            // The first tick only records a baseline and fires nothing. A changed signature with
            // the same kind still calls `onKind` with that unchanged kind.
            if (prev != null && prev != now) {
                if (now.kind == NetKind.None) listener.onLost() else listener.onKind(now.kind)
            }
        }, 0, 2, TimeUnit.SECONDS)
        return AutoCloseable { timer.shutdownNow() }
    }
}
