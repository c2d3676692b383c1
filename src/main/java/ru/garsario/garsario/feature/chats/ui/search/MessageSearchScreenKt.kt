/*
 * Builds parts of the message search screen: a top bar whose title is the search field, a submit
 * button, a helper that navigates to a found message, and a preview with two sample hits. Nothing
 * here holds state; the bar reads input from MessageSearchUiState and hands typing, clearing,
 * submitting and going back to the caller's callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.time.Instant
import kotlin.comparisons.maxOf
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton

@Preview(name = "Поиск — находки", heightDp = 640, showBackground = true)
@Composable
private fun MessageSearchPreview() {
    // One shared instant keeps both sample times consistent; the second hit is 200,000 seconds,
    // about 55.6 hours, earlier than the first.
    val now = Instant.now()
    val hits =
        listOf(
            MessageSearchHit(
                "1",
                "c",
                "group",
                "Смирновы",
                null,
                null,
                null,
                "Пётр Смирнов",
                null,
                "Завтра поедем в Лесное, берите тёплые вещи",
                now,
            ),
            MessageSearchHit(
                "2",
                "d",
                "direct",
                "Олег Смирнов",
                null,
                "u",
                null,
                "Олег Смирнов",
                null,
                null,
                now.minusSeconds(200_000),
            ),
        )
    XionTheme(palette = AppPalette.lightDefault) { MessageSearchPreviewContent(hits) }
}

/** Переход к сообщению из найденного результата. */
internal fun openHit(nav: NavHostController, vm: MessageSearchViewModel, hit: MessageSearchHit) {
    // The view model decides the destination route for the hit; this only pushes it onto the
    // navigation stack.
    nav.navigate(vm.routeFor(hit))
}

/**
 * Шапка поиска: поле ввода в заголовке. Высота не меньше стандартной и растёт вместе с полем.
 */
@Composable
internal fun MessageSearchTopBar(
    fieldLine: Dp,
    state: MessageSearchUiState,
    inChat: Boolean,
    onInput: (String) -> Unit,
    onClear: () -> Unit,
    onSearchNow: () -> Unit,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = {
            SearchField(
                value = state.input,
                hint = if (inChat) "Поиск в этом чате" else "Что найти?",
                onValueChange = onInput,
                onClear = onClear,
                onSearch = onSearchNow,
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                )
            }
        },
        expandedHeight = maxOf(TopAppBarDefaults.TopAppBarExpandedHeight, fieldLine + 40.dp),
    )
}

/** Кнопка немедленного запуска поиска. */
@Composable
internal fun MessageSearchSubmitButton(onSearchNow: () -> Unit) {
    Button(
        onClick = onSearchNow,
        modifier = Modifier.heightIn(min = 56.dp),
        contentPadding = PaddingValues(32.dp, 16.dp),
    ) {
        Text("Найти")
    }
}
