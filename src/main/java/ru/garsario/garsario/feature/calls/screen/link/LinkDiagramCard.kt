/*
 * Draws a card that explains a call's connection as small diagrams: one chain of nodes for each
 * entry in report.voice, then a fixed signaling chain that runs from you through the server to the
 * peer. Each chain is measured inside BoxWithConstraints, and its column width comes from the
 * available width and the node count: 3 for relayed voice and for signaling, 2 for direct voice.
 * The circle diameter and the line's top offset are both derived from that same width, which keeps
 * every segment level with the circles. Each segment takes its color, and an optional badge, from
 * its LinkGrade. The header row stays fixed while the sections below scroll under the height cap.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/**
 * Подробная схема связи внутри карточки: каким путём идёт голос ("Голос — то, что вы слышите"),
 * что проверяется при дозвоне (сигналинг), плюс уточнение про узкий канал.
 */
@Composable
fun LinkDiagramCard(
    report: CallLinkReport,
    maxHeight: Dp,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape instance feeds both clip and border, so the outline follows the same rounded
    // corners the content is clipped to.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            // высота ограничена сверху, секции ниже скроллятся
            .heightIn(max = maxHeight)
            .clip(shape)
            .background(CardBackground)
            .border(1.dp, Color.White.copy(alpha = 0.24f), shape)
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
    ) {
        // The title takes weight 1f, so the close button always keeps its space at the right edge
        // and the title gets what remains.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Как идёт связь",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 20.sp,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = XionIcons.close,
                    contentDescription = "Закрыть",
                    tint = TextSecondary,
                )
            }
        }
        // Секции внутри — скроллятся, если не влезли (шапка и кнопка закрыть зафиксированы)
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            SectionTitle("Голос — то, что вы слышите")
            // An empty voice list shows one caption instead of diagrams; the narrow-channel
            // caption below is checked on its own and can still appear.
            if (report.voice.isEmpty()) {
                Caption("Собеседник ещё не подключился — голоса нет")
            } else {
                // Dividers are drawn only before entries after the first, so N listeners get N-1
                // dividers; for example, two voice legs produce one divider.
                report.voice.forEachIndexed { i, leg ->
                    // получатели голоса идут друг под другом через разделитель
                    if (i > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 12.5.dp),
                            color = Color.White.copy(alpha = 0.12f),
                        )
                    }
                    VoiceBlock(leg)
                }
            }
            if (report.narrowChannel) {
                Caption(
                    "Канал узкий — голос сжимаем сильнее обычного, он тише и глуше",
                )
            }
            Spacer(Modifier.height(18.dp))
            SectionTitle("Вызов — дозвон и согласование")
            // The signaling diagram and its note are shown whether or not any voice leg exists.
            SignalRow(report)
            Caption(report.signalNote)
            Fine(
                "Этот путь нужен, чтобы дозвониться и договориться. Если он пропал, а голос идёт — разговор не прервётся.",
            )
        }
    }
}

/** Блок одного получателя голоса: схема пути и подписи под ней. */
@Composable
private fun VoiceBlock(leg: VoiceLeg) {
    // Only VoicePath.Relay inserts the intermediate server node; every other path is drawn as a
    // direct two-node chain.
    val relay = leg.path == VoicePath.Relay
    Column(modifier = Modifier.padding(top = 6.dp)) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // maxWidth.value is the measured width in dp. Passing 3 or 2 makes the column width
            // depend on how many nodes share the row; the lines then split whatever width is left
            // through their weight.
            val w = diagramNodeWidth(maxWidth.value, if (relay) 3 else 2).dp
            Row(verticalAlignment = Alignment.Top) {
                DiagramNode(XionIcons.person, "Вы", w)
                // Both segments of a relayed leg use the same leg.grade, so the two hops always
                // show the same color and badge.
                DiagramLine(leg.grade, w)
                if (relay) {
                    DiagramNode(XionIcons.cloudQueue, "Промежуточный сервер", w)
                    DiagramLine(leg.grade, w)
                }
                DiagramNode(XionIcons.personOutline, leg.name, w)
            }
        }
        Spacer(Modifier.height(8.dp))
        Caption(leg.pathText)
        Caption(leg.numbers)
        // The note is tinted with the grade color, the same color its line settles to.
        Caption(leg.note, color = leg.grade.color())
    }
}

/** Путь сигналинга: я — Наш сервер — пир. */
@Composable
private fun SignalRow(report: CallLinkReport) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    ) {
        // Signaling always has three nodes; the near segment (you to server) and the far segment
        // (server to peer) carry separate grades.
        val w = diagramNodeWidth(maxWidth.value, 3).dp
        Row(verticalAlignment = Alignment.Top) {
            DiagramNode(XionIcons.person, "Вы", w)
            DiagramLine(report.signalNear, w)
            DiagramNode(XionIcons.dns, "Наш сервер", w)
            DiagramLine(report.signalFar, w)
            DiagramNode(XionIcons.personOutline, report.peerLabel, w)
        }
    }
}

/** Узел схемы: круг с иконкой и подпись до двух строк с многоточием. Ширину колонки отдаёт
 *  родитель (под число узлов в пути); диаметр круга берётся из той же ширины — узел и линия
 *  держатся на одной оси. */
@Composable
private fun DiagramNode(icon: ImageVector, label: String, width: Dp) {
    // The circle size is derived from the column width, and the icon is half of it; for example, a
    // 48 dp circle holds a 24 dp icon.
    val circle = diagramCircleOf(width.value).dp
    Column(
        modifier = Modifier.width(width),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping comes before the background, so the translucent fill is circular; the 2 dp
        // border is then drawn on the same circle.
        Box(
            modifier = Modifier
                .size(circle)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .border(2.dp, Color.White.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(circle * 0.5f),
                tint = TextSecondary,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The label is capped at two centered lines with an ellipsis, so a long peer name cannot
        // make one node taller than the others.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/** Значок внутри бейджа на связи: крестик на упавшей, "!" на шаткой, "?" если неизвестно, null на хорошей. */
fun diagramBadgeOf(grade: LinkGrade): ImageVector? = when (grade) {
    // The when is exhaustive without an else, so adding a LinkGrade value forces a choice here;
    // only Good returns no badge, and Ringing gets a bell icon.
    LinkGrade.Good -> null
    LinkGrade.Ringing -> XionIcons.notificationsActiveOutlined
    LinkGrade.Weak -> XionIcons.priorityHigh
    LinkGrade.Unknown -> XionIcons.helpOutline
    LinkGrade.Broken -> XionIcons.close
}

/** Сплошная цветная полоса между узлами, по центру — бейдж с крестиком или "!" если что-то неладно. */
/** [nodeWidth] — та же ширина колонки, что у узла справа-слева: отрезок встаёт на ось круга,
 *  а не на центр текста. */
@Composable
private fun RowScope.DiagramLine(grade: LinkGrade, nodeWidth: Dp) {
    // анимируем плавный переход цвета на случай, если значение обновится, пока карточка открыта
    val c by animateColorAsState(grade.color(), tween(300), label = "diagram-line")
    // The badge icon is chosen from the target grade rather than the animated color, so it
    // switches at once while the color fades over 300 ms.
    val badge = diagramBadgeOf(grade)
    // weight(1f) gives every line in the row an equal share of the remaining width; the top
    // padding from diagramLineTop places the 24 dp strip level with the circles.
    Box(
        modifier = Modifier
            .weight(1f)
            .padding(top = diagramLineTop(nodeWidth.value).dp)
            .height(24.dp), // запас по высоте под бейдж
        contentAlignment = Alignment.Center,
    ) {
        // The 6 dp bar is centered in the 24 dp strip; a 3 dp corner radius is half its height, so
        // the ends are fully rounded. Unknown grades draw it at 45% alpha.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .align(Alignment.Center)
                .clip(RoundedCornerShape(3.dp))
                .background(if (grade == LinkGrade.Unknown) c.copy(alpha = 0.45f) else c),
        )
        if (badge != null) {
            // The badge is filled with LinkColors.CardFill, which covers the bar behind it, so the
            // bar looks interrupted by the badge.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(LinkColors.CardFill)
                    .border(2.dp, c, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon uses the animated color c, so it fades together with the border and the
                // bar.
                Icon(
                    imageVector = badge,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = c,
                )
            }
        }
    }
}

// ---- типографика и элементы ----

@Composable
private fun SectionTitle(text: String) {
    // Small vertical padding separates each section heading from the diagrams and captions under
    // it.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}

/**
 * Captions span the full width and are centered, so they line up under the diagrams; the color
 * parameter lets grade notes override the default secondary tint.
 */
@Composable
private fun Caption(text: String, color: Color = TextSecondary) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = color,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    )
}

/**
 * Unlike Caption, this footnote is left-aligned and not stretched to full width, and it uses the
 * dimmer DiagramFineText color.
 */
@Composable
private fun Fine(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = DiagramFineText,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * This background is private to this card; the secondary text color below is internal so other
 * files in the module can reuse it.
 */
private val CardBackground = Color(0xF21F1B2B)
internal val TextSecondary = Color.White.copy(alpha = 0.7f)

/** Цвет приписки внизу карточки — мельче и бледнее основного текста. */
val DiagramFineText = Color.White.copy(alpha = 0.6f)
