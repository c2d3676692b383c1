@file:JvmName("CallRulesKt")

package ru.garsario.garsario.core.calls.engine

import java.util.Locale

import ru.garsario.garsario.core.net.NetKind

/** Наибольшее число участников комнаты. */
const val CALL_ROOM_MAX = 6

/** Имя фазы для журнала: первая буква строчная. */
val CallPhase.logName: String
    get() = name.replaceFirstChar { it.lowercase(Locale.ROOT) }

/** Имя вида сети для журнала: первая буква строчная. */
val NetKind.logName: String
    get() = name.replaceFirstChar { it.lowercase(Locale.ROOT) }
