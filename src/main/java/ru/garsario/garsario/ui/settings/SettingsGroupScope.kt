package ru.garsario.garsario.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Collects the rows of a settings group. */
class SettingsGroupScope {
    private val itemList: MutableList<Pair<Dp, @Composable () -> Unit>> = mutableListOf()
    /**
     * Returns the live list itself, so rows added by later item calls show through.
     */
    internal val items: List<Pair<Dp, @Composable () -> Unit>> get() = itemList

    /**
     * Add one row. [dividerInset] defaults to ROW_TEXT_START.
     */
    fun item(
        dividerInset: Dp = ROW_TEXT_START,
        content: @Composable () -> Unit,
    ) {
        itemList.add(dividerInset to content)
    }
}
