package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons

/** Заголовок, подпись и иконка записи звонка в ленте.
 *  Кликабельной помечается только пропущенная входящая запись. */
internal fun callRecordLook(call: CallFacts, mine: Boolean): CallRecordLook {
    val kind = if (call.video) "видеозвонок" else "аудиозвонок"
    val word = kind.replaceFirstChar { it.uppercase() }
    val arrow = when {
        // Video calls use one icon whichever side placed them.
        call.video -> XionIcons.videocam
        mine -> XionIcons.callMade
        else -> XionIcons.callReceived
    }
    return when {
        // A missed incoming call gets an empty subtitle and is the only clickable record; its icon
        // ignores direction, unlike the other cases.
        call.missed && !mine -> CallRecordLook("Пропущенный $kind", "", if (call.video) XionIcons.videocam else XionIcons.callReceived, clickable = true)
        call.missed -> CallRecordLook(word, "Нет ответа", arrow, clickable = false)
        else -> CallRecordLook(word, callDurationShort(call.durationSec), arrow, clickable = false)
    }
}

fun callDurationShort(sec: Int): String = when {
    // Zero or negative durations, including unreadable ones, show a generic label.
    sec <= 0 -> "Звонок"
    sec < 60 -> "$sec сек."
    sec < 3600 -> "${sec / 60} мин."
    else -> "${sec / 3600} ч ${(sec % 3600) / 60} мин."
}

// Короткое озвучивание сообщения: "Отправитель: текст, время".
fun spokenSummary(row: ChatRow.Message): String {
    val m = row.message
    val who = if (row.mine) "Вы" else m.senderName.ifEmpty { "Сообщение" }
    val what = when {
        // Call messages are voiced by status only, even if they carry text.
        m.type == "call" -> if (callFacts(m).missed) "пропущенный звонок" else "звонок"
        !m.text.isNullOrBlank() -> m.text
        m.attachments.isNotEmpty() -> "вложение"
        else -> "сообщение"
    }
    return "$who: $what, ${RuFormats.messageTime(m.createdAt)}"
}

internal fun callFacts(m: ChatMessage): CallFacts {
    val call = m.call
    val status = (call?.get("status") as? JsonPrimitive)?.content
    // Only a primitive that reads as true marks a video call; a missing field means audio.
    val video = (call?.get("video") as? JsonPrimitive)?.booleanOrNull == true
    // Duration is read as a number and truncated, so 59.9 becomes 59; a missing or non-numeric
    // value gives 0.
    val sec = (call?.get("durationSec") as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0
    return CallFacts(status == "missed", video, sec)
}

/** Плашка дня в ленте с чекбоксом выделения всех сообщений этого дня. */
@Composable
fun DayHeader(row: ChatRow.Day, selecting: Boolean, actions: BubbleActions, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current

    // Чекбокс: отмечено/частично/пусто.
    val check = when (row.check) {
        DayCheck.All -> XionIcons.checkBox
        DayCheck.Some -> XionIcons.indeterminateCheckBox
        DayCheck.None -> XionIcons.checkBoxOutlineBlank
    }
    // A partly selected day counts as active too.
    val active = row.check != DayCheck.None

    // Фон плашки дня и читаемый поверх него цвет текста/иконки.
    val dayBg = ChatColors.dayBackground(scheme)
    val fg = readableOn(dayBg, scheme.onSurfaceVariant)

    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = dayBg, shadowElevation = 1.dp) {
            dayHeaderContent(selecting, row, haptic, actions, icon = check, fg = fg)
        }
    }
}
