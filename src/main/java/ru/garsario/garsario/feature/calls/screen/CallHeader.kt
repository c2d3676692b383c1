/*
 * Draws the top bar of a call screen as one row: a left button that goes back to the chat, a
 * centered column with the call title, status line and link strip, and a right invite button.
 * CallHeader builds the row and hands the status text and both round buttons to the two private
 * helpers. The shadowText flag is passed down to each part: it adds a text shadow to the title and
 * status and switches the buttons' glass style for drawing over video. How the status and link
 * strip are laid out depends on how many nodes the link report holds.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkStrip
import ru.garsario.garsario.ui.controlGlass
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Status length limit, in characters, for single-line display: a non-error status of 24 characters
 * fits on one line, while one of 25 characters may wrap to two.
 */
private const val SHORT_STATUS = 24

@Composable
fun CallHeader(
    title: String,
    status: StatusLine,
    report: CallLinkReport,
    diagramOpen: Boolean,
    group: Boolean,
    micBusy: Boolean,
    onMinimize: () -> Unit,
    onStripTap: () -> Unit,
    onInvite: () -> Unit,
    onMessage: (() -> Unit)?,
    modifier: Modifier = Modifier,
    shadowText: Boolean = false,
    canReturn: Boolean = true,
    onNameLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // Shared by the title and status text; it stays null when the header is not drawn over video,
    // so the text has no shadow.
    val shadow = if (shadowText) Shadow(color = Color.Black.copy(alpha = 0.7f), blurRadius = 8f) else null
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // When canReturn is false the button is disabled and ignores taps, whichever callback it
        // holds.
        HeaderButton(
            icon = XionIcons.chat,
            label = "Вернуться в чат, звонок продолжится",
            // без onMessage кнопка просто сворачивает звонок
            onClick = onMessage ?: onMinimize,
            enabled = canReturn,
            overVideo = shadowText,
        )

        // weight(1f) gives this column all the width the side buttons and the optional mic spacer
        // leave over, so the title is centered between them.
        Column(Modifier.weight(1f).padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title stays on one line and never wraps: it shrinks from 21.sp in 0.5.sp steps
            // and is clipped if it still does not fit at the smallest size. At font scale 2.0 that
            // smallest size is 4.5.sp, which comes out the same as 9.sp at scale 1.0. onNameLayout
            // passes each layout result to the caller.
            BasicText(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("call-name-091")
                    .semantics { heading() },
                style = MaterialTheme.typography.titleLarge.copy(
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    shadow = shadow,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
                overflow = TextOverflow.Clip,
                softWrap = false,
                // нижняя граница кегля не зависит от системного масштаба шрифта
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (9f / LocalDensity.current.fontScale).sp,
                    maxFontSize = 21.sp,
                    stepSize = 0.5.sp,
                ),
                onTextLayout = onNameLayout,
            )

            // Если узлов больше одного, статус и полоска идут друг под другом, иначе — в одном ряду.
            if (report.nodes.size > 1) {
                // In the stacked layout the status has the full column width, with no weight
                // applied.
                StatusText(status, shadow, Modifier)
                LinkStrip(report = report, expanded = diagramOpen, onToggle = onStripTap)
            } else {
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets the status shrink so the strip stays visible
                    // next to it, but does not stretch it past its text, so the pair stays
                    // centered.
                    StatusText(status, shadow, Modifier.weight(1f, fill = false))
                    LinkStrip(report = report, expanded = diagramOpen, onToggle = onStripTap)
                }
            }
        }

        // Only the icon and spoken label depend on group; both variants call onInvite.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (group) {
                HeaderButton(
                    icon = XionIcons.groups, label = "Участники — позвать ещё",
                    onClick = onInvite,
                    overVideo = shadowText,
                )
            } else {
                HeaderButton(
                    icon = XionIcons.personAddAlt1, label = "Добавить участника",
                    onClick = onInvite,
                    overVideo = shadowText,
                )
            }
        }

        // место под индикатор микрофона
        if (micBusy) Spacer(Modifier.width(40.dp))
    }
}

/**
 * Error statuses are never treated as short, so they may always wrap to two lines and show in the
 * error color. Any status shrinks from 17.sp to 13.sp in 0.5.sp steps and ends with an ellipsis if
 * it still overflows. For example, a 30-character normal status gets maxLines 2 and soft wrapping.
 */
@Composable
private fun StatusText(status: StatusLine, shadow: Shadow?, modifier: Modifier) {
    // Короткий статус без ошибки — в одну строку, остальное — до двух строк с подбором кегля.
    val short = !status.error && status.text.length <= SHORT_STATUS
    BasicText(
        text = status.text,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = if (status.error) CallColors.errorText else CallColors.textSecondary,
            fontWeight = FontWeight.Medium,
            shadow = shadow,
            textAlign = TextAlign.Center,
        ),
        maxLines = if (short) 1 else 2,
        overflow = TextOverflow.Ellipsis,
        softWrap = !short,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 13.sp,
            maxFontSize = 17.sp,
            stepSize = 0.5.sp,
        ),
    )
}

/**
 * Round header button with a 48dp touch area around a 40dp visible circle, so taps up to 4dp
 * outside the drawn circle still count.
 */
@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean = true, overVideo: Boolean = false) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The inner circle only draws the glass background. Clicks and the spoken label belong to
        // the outer box.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .controlGlass(CallColors.headerButton, Color.White, overVideo = overVideo),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the outer box's semantics already carry the label,
            // so screen readers do not announce it twice.
            Icon(icon, null, Modifier.size(22.dp), Color.White)
        }
    }
}
