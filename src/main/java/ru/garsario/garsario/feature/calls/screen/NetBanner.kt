package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.vector.ImageVector
import ru.garsario.garsario.ui.icons.XionIcons

/** Что показывать поверх плиток. [text] — готовое сообщение, [icon] — значок баннера,
 * [alarm] — тревожный баннер, для всех видов, кроме [NetBannerKind.Restored]. */
open class NetBanner(val kind: NetBannerKind, val icon: ImageVector, val text: String) {
    /**
     * Restored is the only non-alarm kind; any kind added later counts as alarm.
     */
    val alarm: Boolean get() = kind != NetBannerKind.Restored

    // Equal by value, as the data class it was before it gained subtypes.
    override fun equals(other: Any?) = other is NetBanner && other.javaClass == javaClass && kind == other.kind && icon == other.icon && text == other.text
    override fun hashCode() = (kind.hashCode() * 31 + icon.hashCode()) * 31 + text.hashCode()

    /** No connection to the server, so [operation] can't go on yet. */
    data class Blocked(val operation: CallOperation, val reason: String = "") : NetBanner(NetBannerKind.Blocked, XionIcons.syncProblem, reason)

    /** The server's socket is lost while the call goes on; it reconnects by itself. */
    data object Disconnected : NetBanner(NetBannerKind.Disconnected, XionIcons.lan, "Связь с сервером потеряна. Повторяем подключение…")
}
