package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Overrides only the size of bodyLarge for the chat line.
 */
private val ChatLineSize = 15.sp

/**
 * Содержимое экрана поиска сообщений: при поиске внутри чата сверху строка с названием чата,
 * ниже тело, которое зависит от состояния поиска.
 */
@Composable
internal fun MessageSearchContentBody(
    inChat: Boolean,
    chatTitle: String?,
    state: MessageSearchUiState,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
    onSearchNow: () -> Unit,
    padding: PaddingValues,
) {
    // The padding already applied is then consumed, so imePadding adds only the part of the
    // keyboard height not covered by it; without consumeWindowInsets the bottom inset would be
    // padded twice. consumeWindowInsets must come before imePadding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (inChat) {
            // The background comes after fillMaxWidth and before padding, so the tint spans the
            // full width and covers the padded area. A null chatTitle falls back to generic
            // wording.
            Text(
                text = "Ищем только в чате «${chatTitle ?: "этот чат"}»",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = ChatLineSize),
            )
        }
        // Тело экрана — одно на все состояния.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // body is bound so the NothingFound and Failed branches can read their own query and
            // text.
            when (val body = searchBody(state)) {
                SearchBody.Hint -> SearchMessage(
                    icon = XionIcons.search,
                    title = "Поиск по сообщениям",
                    text = "Напишите слово, которое было в переписке.\n" +
                        "Нужно не меньше двух букв.",
                )
                SearchBody.Searching -> SearchMessage(
                    icon = XionIcons.hourglassTop,
                    title = "Ищем…",
                    text = "Это займёт пару секунд",
                    showSpinner = true,
                )
                is SearchBody.NothingFound -> SearchMessage(
                    icon = XionIcons.sentimentDissatisfied,
                    title = "Ничего не нашли",
                    text = "По запросу «${body.query}» сообщений нет.\n" +
                        "Попробуйте другое слово.",
                )
                is SearchBody.Failed -> SearchMessage(
                    icon = XionIcons.wifiOff,
                    title = "Поиск не получился",
                    text = body.text,
                    action = { TextButton(onClick = onSearchNow) { Text("Повторить") } },
                )
                // HitList gets the whole state, not body, because Results carries no data of its
                // own.
                SearchBody.Results -> HitList(
                    state = state,
                    onLoadMore = onLoadMore,
                    onOpen = onOpen,
                )
            }
        }
    }
}
