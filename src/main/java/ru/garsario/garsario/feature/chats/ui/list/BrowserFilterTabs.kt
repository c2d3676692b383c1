package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.Surface

@Composable
fun BrowserFilterTabs(
    filter: ChatFilter,
    unreadChats: Int,
    onFilter: (ChatFilter) -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val motion = LocalUiMotionEnabled.current
    Column(
        Modifier.fillMaxWidth().background(scheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .drawWithContent {
                    // Bottom rail the active tab blends into
                    val rail = 14.dp.toPx()
                    drawRect(
                        color = scheme.surfaceVariant,
                        topLeft = Offset(0f, size.height - rail),
                        size = Size(size.width, rail)
                    )
                    drawContent()
                },
            verticalAlignment = Alignment.Bottom
        ) {
            ChatFilter.entries.forEachIndexed { index, item ->
                val active = filter == item
                val activeLeft = ChatFilter.entries.getOrNull(index - 1) == filter
                val activeRight = ChatFilter.entries.getOrNull(index + 1) == filter
                val activeTop = if (active) 22.dp else 10.dp
                val connectedVisual = RoundedCornerShape(
                    topStart = activeTop,
                    topEnd = activeTop,
                    bottomEnd = if (activeRight) 14.dp else 0.dp,
                    bottomStart = if (activeLeft) 14.dp else 0.dp
                )
                val label = if (item == ChatFilter.Unread && unreadChats > 0) {
                    "${item.title} $unreadChats"
                } else {
                    item.title
                }
                val target = if (active) scheme.surfaceVariant else scheme.background
                val surfaceColor by animateColorAsState(
                    targetValue = target,
                    label = "filter-surface",
                    animationSpec = tween(if (motion) 180 else 0)
                )
                Surface(
                    onClick = { onFilter(item) },
                    modifier = Modifier
                        .semantics {
                            selected = active
                            role = androidx.compose.ui.semantics.Role.Tab
                        }
                        .drawWithContent {
                            drawContent()
                            // Outline inactive tabs, stopping short where they meet the active one
                            if (!active) {
                                val radius = 10.dp.toPx()
                                val stroke = 1.dp.toPx()
                                val inset = stroke / 2f
                                val path = Path().apply {
                                    moveTo(inset, size.height - if (activeLeft) 14.dp.toPx() else 0f)
                                    lineTo(inset, radius)
                                    quadraticBezierTo(inset, inset, radius, inset)
                                    lineTo(size.width - radius, inset)
                                    quadraticBezierTo(size.width - inset, inset, size.width - inset, radius)
                                    lineTo(size.width - inset, size.height - if (activeRight) 14.dp.toPx() else 0f)
                                }
                                drawPath(
                                    path = path,
                                    color = scheme.outlineVariant.copy(alpha = 0.65f),
                                    style = Stroke(width = stroke)
                                )
                            }
                        },
                    shape = connectedVisual,
                    color = surfaceColor,
                    contentColor = if (active) scheme.onSurface else scheme.onSurfaceVariant
                ) {
                    Box(
                        modifier = Modifier
                            .widthIn(min = 76.dp)
                            .heightIn(min = if (active) 56.dp else 52.dp)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            label,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
            }
        }
        Spacer(Modifier.fillMaxWidth().height(2.dp).background(scheme.surfaceVariant))
    }
}
