/*
 * Renders one chat row of a lazy list. It takes the ChatSummary at the given index, builds its
 * preview and passes it to ChatRow with fixed flags and three cached handlers. A dirty mask, built
 * from the caller's change bits and from questions to the composer, decides whether the body runs
 * or the group is skipped. The three remembered lambdas are read from the composer in call order,
 * so they must keep this order and run on every pass that executes the body. The state, clock,
 * colors, actions and opened chat id are set at construction and used for every index this is
 * invoked with.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Items is typed as Any?, but every index this is invoked with must point at a ChatSummary.
 */
class ChatRowContent(
    private val items: List<Any?>,
    private val state: ChatsListUiState,
    private val now: Instant?,
    private val colors: RowColors,
    private val actions: ChatsListActions,
    private val openedChatId: String?,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // If the caller leaves a parameter's change bits at zero, the composer is asked. The scope
        // then adds 4 if changed or 2 if not, and the index adds 32 or 16.
        var `$dirty` = `$changed`
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Worked example: with $changed 0 and nothing changed, $dirty is 18, and 18 and 147 is 18,
        // not 146, so shouldExecute gets true as its first argument.
        if (`$composer`.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // A non-ChatSummary entry throws ClassCastException, and an index outside items throws
            // IndexOutOfBoundsException.
            val chat = items[index] as ChatSummary
            val `$changed1` = 14 and `$dirty`
            `$composer`.startReplaceGroup(-365729880)
            sourceInformation(
                `$composer`,
                "CN(c)*373@19523L23,373@19559L2,373@19571L23,373@19451L170:ChatsListTab.kt#qo20qc",
            )
            // The preview is recomputed from the chat and state.myId on every pass that runs the
            // body.
            val preview = chatPreview(chat, state.myId)
            // now must be set before any row composes; a null here throws NullPointerException.
            val instant = now!!

            // Handlers are rebuilt only when the actions or the chat change.
            sourceInformationMarkerStart(`$composer`, 1235130408, "CC(remember):ChatsListTab.kt#9igjgp")
            // $changed1 is at most 14, so ($changed1 and 112) is 0, 0 xor 48 is 48, which is above
            // 32, and ($changed1 and 48) is never 32. The test therefore comes down to a changed
            // actions or a different chat instance.
            val invalidOnClick =
                `$composer`.changed(actions) or
                    (((`$changed1` and 112) xor 48) > 32 && `$composer`.changedInstance(chat) ||
                        (`$changed1` and 48) == 32)
            var onClick = `$composer`.rememberedValue()
            // Composer.Empty means nothing is stored in this slot yet, so the first pass always
            // creates the lambda.
            if (invalidOnClick || onClick === Composer.Empty) {
                onClick = { actions.onOpenChat(chat) }
                `$composer`.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1235131539, "CC(remember):ChatsListTab.kt#9igjgp")
            // With no inputs, this empty lambda is created once, and the same instance is passed
            // to ChatRow on every later pass.
            var noOp = `$composer`.rememberedValue()
            if (noOp === Composer.Empty) {
                noOp = {}
                `$composer`.updateRememberedValue(noOp)
            }
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1235131944, "CC(remember):ChatsListTab.kt#9igjgp")
            // Uses the same test as the click handler, so both handlers are replaced together when
            // actions or chat change.
            val invalidOnDelete =
                `$composer`.changed(actions) or
                    (((`$changed1` and 112) xor 48) > 32 && `$composer`.changedInstance(chat) ||
                        (`$changed1` and 48) == 32)
            var onDelete = `$composer`.rememberedValue()
            if (invalidOnDelete || onDelete === Composer.Empty) {
                onDelete = { actions.onDeleteChat(chat) }
                `$composer`.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(`$composer`)

            // The row gets the preview, the captured clock and colors, the three cached handlers
            // and whether its id equals openedChatId. Every other argument is a fixed literal.
            ChatRow(
                chat,
                preview,
                null,
                false,
                false,
                instant,
                colors,
                false,
                null,
                onClick as () -> Unit,
                noOp as () -> Unit,
                onDelete as () -> Unit,
                chat.id == openedChatId,
                `$composer`,
                0x6d80 or
                    ChatSummary.`$stable` or
                    (14 and (`$changed1` shr 3)) or
                    (ChatPreview.`$stable` shl 3),
                6,
                384,
            )
            // Closes the replace group opened before the body, keeping the composer's groups
            // balanced.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, the composer keeps this group's previous output and the body does not
            // run.
            `$composer`.skipToGroupEnd()
        }
    }
}
