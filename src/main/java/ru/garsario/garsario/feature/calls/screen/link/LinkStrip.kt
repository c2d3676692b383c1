package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.MAX_H
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.STRIP_W

/**
 * The header's link strip on a 128×56 canvas ([LinkGeom]): you, the server and the column of
 * peers as dots joined by lines, each coloured by its grade. A tap opens or closes the diagram.
 */
@Composable
fun LinkStrip(report: CallLinkReport, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val geom = LinkGeom(report.nodes.size.coerceAtLeast(1))
    Canvas(
        modifier
            .padding(start = 8.dp)
            .size((STRIP_W / 2).dp, (MAX_H / 2).dp)
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics {
                contentDescription = report.linkStripSpeech()
                stateDescription = if (expanded) "Схема открыта" else "Схема закрыта"
            },
    ) {
        val unit = size.width / STRIP_W
        fun at(x: Float, y: Float) = Offset(x * unit, y * unit)
        val r = geom.dot / 2
        val midY = geom.height / 2
        val self = at(r, midY)
        val server = at(geom.serverLeft + r, midY)
        drawLine(report.signalNear.color(), self, server, geom.stroke * unit)
        report.nodes.forEachIndexed { i, node ->
            val peer = at(geom.peersLeft + r, geom.centerOf(i))
            drawLine(node.line.color(), server, peer, geom.stroke * unit)
            drawCircle(node.dot.color(), r * unit, peer)
        }
        drawCircle(report.selfGrade.color(), r * unit, self)
        drawCircle(report.serverGrade.color(), r * unit, server)
        if (expanded) drawCircle(report.overall.color(), (r + geom.ring * 2) * unit, server, style = Stroke(geom.ring * unit))
    }
}

/** What the strip says to a screen reader: the overall grade of the call's link. */
fun CallLinkReport.linkStripSpeech(): String = "Качество связи: " + when (overall) {
    LinkGrade.Good -> "хорошее"
    LinkGrade.Weak -> "слабое"
    LinkGrade.Broken -> "связи нет"
    LinkGrade.Ringing -> "идёт вызов"
    LinkGrade.Unknown -> "неизвестно"
}
