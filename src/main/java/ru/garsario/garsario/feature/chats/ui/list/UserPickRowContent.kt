/*
 * Renders one row of a lazy list of users to start a chat with. It takes the UserPick at the
 * index, builds list item colors with a transparent first color and shows a clickable ListItem.
 * The ListItem's two composable lambdas come from UserPickHeadline and UserPickSupporting. A dirty
 * mask from the caller's change bits and the composer decides whether the body runs or is skipped.
 * Clicking the row calls actions.onStartChat for that user through a lambda cached in the
 * composer.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.ui.motion.ListItem

/**
 * Built once with the users and actions and invoked per index; each index must lie within items.
 */
class UserPickRowContent(private val items: List<UserPick>, private val actions: ChatsListActions) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Example: with $changed 0, a changed scope and an unchanged index, $dirty is 4 or 16,
        // which is 20. Then 20 and 147 is 16, not 146, so shouldExecute gets true as its first
        // argument.
        if (`$composer`.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val user = items[index] as UserPick
            val `$changed1` = 14 and `$dirty`
            `$composer`.startReplaceGroup(-356373832)
            sourceInformation(
                `$composer`,
                "CN(u)*375@19955L40,375@20024L22,375@19873L18,375@19910L20,375@19848L199:ChatsListTab.kt#qo20qc",
            )
            // The first color argument is Color.Transparent, and the other eight are passed as
            // Color(0UL).
            val colors =
                ListItemDefaults.colors(
                    Color.Transparent,
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    Color(0UL),
                    `$composer`,
                    805306374,
                    510,
                )

            // Rebuilt only when the actions or the user change.
            sourceInformationMarkerStart(`$composer`, 1235435514, "CC(remember):ChatsListTab.kt#9igjgp")
            // $changed1 is at most 14, so the xor test is always true and ($changed1 and 48) is
            // never 32. Invalid is true exactly when actions changed or user is a different
            // instance.
            val invalid =
                `$composer`.changed(actions) or
                    (((`$changed1` and 112) xor 48) > 32 && `$composer`.changedInstance(user) ||
                        (`$changed1` and 48) == 32)
            // Composer.Empty means this slot is still unset, so the first pass always stores a new
            // handler.
            var onStartChat = `$composer`.rememberedValue()
            if (invalid || onStartChat === Composer.Empty) {
                onStartChat = { actions.onStartChat(user) }
                `$composer`.updateRememberedValue(onStartChat)
            }
            sourceInformationMarkerEnd(`$composer`)

            // Clickable receives the cached lambda, so it gets the same instance across passes
            // until the handler is replaced.
            val modifier = Modifier.clickable(onClick = onStartChat as () -> Unit)
            // Both composable lambdas are remembered and built from the current user. The
            // remaining nullable arguments are null, and both Dp arguments are 0.dp.
            ListItem(
                rememberComposableLambda(
                    1319822690,
                    true,
                    UserPickHeadline(user),
                    `$composer`,
                    54,
                ),
                modifier,
                null,
                rememberComposableLambda(
                    1923548581,
                    true,
                    UserPickSupporting(user),
                    `$composer`,
                    54,
                ),
                null,
                null,
                colors,
                0.dp,
                0.dp,
                `$composer`,
                3078,
                436,
            )
            // Must pair with startReplaceGroup above on every pass that runs the body.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previous row output stays in place and no handler or colors are
            // rebuilt.
            `$composer`.skipToGroupEnd()
        }
    }
}
