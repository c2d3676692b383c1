package ru.garsario.garsario.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.chats.ui.list.ChatFilter
import ru.garsario.garsario.feature.chats.ui.list.ChatsListUiState
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.chats.ui.list.DesktopFilterMenu081
import ru.garsario.garsario.feature.chats.ui.list.FamilyTab
import ru.garsario.garsario.feature.chats.ui.list.familyChatRoute
import ru.garsario.garsario.feature.shell.HomeTab

/**
 * Выбор вкладки: повторный тап по «Чатам» (вне режима выделения) открывает/закрывает меню
 * фильтров, любой другой выбор его закрывает. В narrow-режиме открытый справа чат/детали
 * сворачиваются до стартового экрана правой части.
 */
private fun onTabSelected(
    vm: DesktopShellViewModel,
    narrow: Boolean,
    rightOpen: Boolean,
    right: NavHostController,
    tabDelegate: State<HomeTab>,
    chatStateDelegate: State<ChatsListUiState>,
    filtersOpenDelegate: MutableState<Boolean>,
    t: HomeTab,
) {
    // The toggle must be computed before vm.select(t), because selectedTab still returns the
    // previous tab here. A tap on Chats while Chats is already shown flips the menu, unless
    // selection mode is on. Any other tap closes it.
    setFiltersOpen(
        filtersOpenDelegate,
        if (t == HomeTab.Chats && selectedTab(tabDelegate) == HomeTab.Chats &&
            !chatListState(chatStateDelegate).selecting
        ) !filtersOpen(filtersOpenDelegate) else false,
    )
    vm.select(t)
    if (narrow && rightOpen) {
        // Passing false keeps the start destination, so the right pane returns to its initial
        // screen rather than emptying.
        right.popBackStack(right.graph.startDestinationId, false)
    }
}

/**
 * Среднее меню = фильтр СПИСКА (папки / непрочитанное) и закреплённые семьи.
 * Выбор фильтра закрывает меню, выбор семьи открывает её чат в правой части.
 */
@Composable
private fun FilterMenuContent(
    chats: ChatsListViewModel,
    right: NavHostController,
    chatStateDelegate: State<ChatsListUiState>,
    filtersOpenDelegate: MutableState<Boolean>,
) {
    DesktopFilterMenu081(
        chatListState(chatStateDelegate).filter,
        chatListState(chatStateDelegate).unreadChats,
        { filter: ChatFilter ->
            chats.setFilter(filter)
            setFiltersOpen(filtersOpenDelegate,  false)
        },
        { setFiltersOpen(filtersOpenDelegate,  false) },
        chatListState(chatStateDelegate).families,
        { family: FamilyTab -> openChat(right, familyChatRoute(family)) },
    )
}

/**
 * Saved state is keyed by the HomeTab name, so renaming an enum entry drops that tab's saved
 * state.
 */
@Composable
private fun SavedSection(saveable: SaveableStateHolder, right: NavHostController, shown: HomeTab) {
    // Состояние каждой вкладки сохраняется под её именем.
    saveable.SaveableStateProvider(shown.name) { SectionList(shown, right) }
}

/** Resizer списка: тянешь — список шире/уже, ширина живёт в prefs. */
private fun onListResize(prefs: KeyValuePrefs, listWidthDelegate: MutableFloatState, dx: Float) {
    // Width is clamped to 300..900; for example, 880 plus a drag of 50 stores 900, not 930.
    setListWidth(listWidthDelegate,  (listWidth(listWidthDelegate) + dx).coerceIn(300f, 900f))
    // This saves the clamped value read back from state, so prefs never hold an out-of-range
    // width.
    prefs.edit().putFloat("list_width", listWidth(listWidthDelegate)).apply()
}
