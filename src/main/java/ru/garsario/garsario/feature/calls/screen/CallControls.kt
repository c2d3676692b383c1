package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.calls.effects.CallEffectsDialog
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * The call's control bar: microphone, camera, screen share, devices, hold, the "more" menu
 * (invite, link diagram, camera effects, participant volumes, click markers) and hang-up. [compact] drops the
 * labels on a narrow window.
 */
@Composable
fun CallControls(
    call: CallEngineState,
    compact: Boolean,
    onToggleMute: () -> Unit,
    onOpenDevices: () -> Unit,
    onScreenShare: () -> Unit,
    onCamera: () -> Unit,
    onToggleHold: () -> Unit,
    onLeave: () -> Unit,
    onInvite: () -> Unit,
    onToggleDiagram: () -> Unit,
    moreOpen: Boolean,
    onSetMore: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    video: Boolean = false,
    onResetParticipantVolumes: () -> Unit = {},
    onSetScreenClickMarkers: (Boolean) -> Unit = {},
) {
    // Background and masks for the own camera; the dialog works on the call's effect settings.
    var effectsOpen by remember { mutableStateOf(false) }
    Row(
        modifier.background(CallColors.panel, RoundedCornerShape(28.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Control(if (call.muted) XionIcons.micOff else XionIcons.mic, if (call.muted) "Включить микрофон" else "Выключить микрофон", !call.muted, compact, onToggleMute)
        val cameraOn = call.hasLocalVideo && !call.cameraOff
        Control(if (cameraOn) XionIcons.videocam else XionIcons.videocamOff, if (video) "Камера" else "Включить видео", cameraOn, compact, onCamera)
        Control(
            if (call.screenSharing) Icons.Filled.StopScreenShare else Icons.Filled.ScreenShare,
            if (call.screenSharing) "Остановить показ" else "Показать экран", call.screenSharing, compact, onScreenShare,
        )
        Control(XionIcons.headset, "Устройства", false, compact, onOpenDevices)
        if (call.talkStartedAt != null) Control(XionIcons.pause, if (call.onHold) "Снять с удержания" else "Удержание", call.onHold, compact, onToggleHold)
        Box {
            Control(Icons.Filled.MoreVert, "Ещё", moreOpen, compact) { onSetMore(!moreOpen) }
            DropdownMenu(expanded = moreOpen, onDismissRequest = { onSetMore(false) }) {
                DropdownMenuItem(text = { Text("Пригласить") }, onClick = { onSetMore(false); onInvite() })
                DropdownMenuItem(text = { Text("Качество связи") }, onClick = { onSetMore(false); onToggleDiagram() })
                if (call.participantVolumes.isNotEmpty()) {
                    DropdownMenuItem(text = { Text("Сбросить громкость участников") }, onClick = { onSetMore(false); onResetParticipantVolumes() })
                }
                if (call.cameraOpen) {
                    DropdownMenuItem(text = { Text("Эффекты камеры") }, onClick = { onSetMore(false); effectsOpen = true })
                }
                if (call.screenSharing) {
                    DropdownMenuItem(
                        text = { Text(if (call.screenClickMarkers) "Не показывать клики" else "Показывать клики") },
                        onClick = { onSetMore(false); onSetScreenClickMarkers(!call.screenClickMarkers) },
                    )
                }
            }
        }
        if (effectsOpen) CallEffectsDialog(call, onDismiss = { effectsOpen = false }, settings = call.cameraEffects ?: CallEffectsSettings.shared)
        IconButton(
            onClick = onLeave,
            modifier = Modifier.size(56.dp),
            colors = IconButtonDefaults.iconButtonColors(containerColor = CallColors.hangUp, contentColor = Color.White),
        ) { Icon(XionIcons.callEnd, "Завершить звонок") }
    }
}

@Composable
private fun Control(icon: ImageVector, label: String, on: Boolean, compact: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(48.dp).background(if (on) CallColors.controlOn else CallColors.controlOff, CircleShape),
        ) { Icon(icon, label, tint = if (on) CallColors.controlIconOnWhite else Color.White) }
        // A label wraps under its button, so the whole bar fits the default window's call pane.
        if (!compact) Text(label, Modifier.widthIn(max = 76.dp), color = CallColors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, maxLines = 2)
    }
}
