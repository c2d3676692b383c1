package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.feature.calls.screen.link.color
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason115
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Content of the floating call card: when expanded, the avatar and link quality bars;
// otherwise the call or hold icon.
@Composable
private fun FloatingBody(
    expanded: MutableState<Boolean>,
    call: State<CallEngineState>,
    size: Float,
) {
    if (expanded.value) {
        // Keyed on the call state, so the report is rebuilt only when a new state arrives, not on
        // every recomposition.
        val report = remember(call.value) { CallLinkReport.of(call.value) }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is 55% of the card size, e.g. 64 gives 35.2dp; the name falls back to the
            // first peer's name, then an empty string.
            CallAvatar(
                name = call.value.roomTitle ?: call.value.peers.firstOrNull()?.name.orEmpty(),
                avatarUrl = if (call.value.direct) call.value.peers.firstOrNull()?.avatarUrl else null,
                size = (size * 0.55f).dp,
                userId = floatingCallAvatarUserId115(call.value),
                reason = if (call.value.direct && !call.value.conference) AvatarNonUserReason115.UnknownIdentity else AvatarNonUserReason115.Group,
            )
            Row(
                modifier = Modifier.semantics { reportSemantics(report) },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Good fills all three bars and Weak fills one; any other grade fills none, so
                // every bar is dimmed.
                val bars = when (report.overall) {
                    LinkGrade.Good -> 3
                    LinkGrade.Weak -> 1
                    else -> 0
                }
                // Bar heights grow by 3dp per index, giving 5, 8 and 11dp; bars below the filled
                // count use the grade colour at full strength, the rest at 45% alpha.
                for (i in 0 until 3) {
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height((5 + i * 3).dp)
                            .background(
                                color = if (i < bars) report.overall.color() else report.overall.color().copy(alpha = 0.45f),
                                shape = CircleShape,
                            ),
                    )
                }
            }
        }
    } else {
        Box(contentAlignment = Alignment.Center) {
            Icon(if (call.value.onHold) XionIcons.Pause else XionIcons.Call, null)
        }
    }
}
