/*
 * Shows a compact bar for a call that is still active after its screen was closed, driven entirely
 * by the CallEngine state flow. The composable collects that state, returns early when the
 * visibility rule fails, and otherwise keeps a one-second clock so the status text, derived from
 * the state and the current time, is recomputed. The mute, reopen and hang-up controls call
 * straight into the engine; the bar holds no state of its own. The two top-level predicates apply
 * the same rule (active, screen closed, room set) to a CallSummary and to engine state.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/** True if the return-to-call bar should be shown for [s]. */
fun showReturnToCall(s: CallSummary): Boolean = s.active && !s.screenOpen && s.roomId != null

/** True if the return-to-call bar should be shown for the engine state [s]. */
fun showCallReturnBar(s: CallEngineState): Boolean = s.active && !s.screenOpen && s.roomId != null

/**
 * Compact bar shown while a call is active but its screen is closed: a mic toggle,
 * a clickable status area that reopens the call screen, and a hang-up button.
 */
@Composable
fun ReturnToCallBar(
  engine: CallEngine,
  modifier: Modifier = Modifier,
) {
  // Recomposes on every emission of engine.state, so the bar hides itself as soon as the screen
  // reopens or the call ends.
  val call by engine.state.collectAsState()
  // Nothing is composed unless the call is active and its screen is closed.
  if (!showCallReturnBar(call)) return
  // Current time, refreshed once a second; restarts when talkStartedAt changes.
  val now by produceState(
    initialValue = Instant.now(),
    key1 = call.talkStartedAt,
  ) {
    // Runs until produceState cancels its coroutine, either when the bar leaves composition or
    // when talkStartedAt changes; delay is where that cancellation takes effect.
    while (true) {
      value = Instant.now()
      delay(1000)
    }
  }
  // Hold on either side counts. For example, onHold false and heldByPeer true still gives the
  // amber background, the pause icon and the hold text.
  val onHold = call.onHold || call.heldByPeer
  // While on hold, statusLine is not called, so the ticking clock does not change the text.
  val status = if (onHold) "На удержании" else CallTexts.statusLine(call, now).text
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(if (onHold) Color(0xFF9C4C05) else Color(0xFF126D49))
      .padding(horizontal = 12.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon and its description flip with call.muted, so they always describe what the next tap
    // does.
    IconButton(
      onClick = engine::toggleMute,
      modifier = Modifier.size(48.dp),
    ) {
      Icon(
        imageVector = if (call.muted) XionIcons.micOff else XionIcons.mic,
        contentDescription = if (call.muted) "Включить микрофон" else "Выключить микрофон",
        tint = Color.White,
      )
    }
    // weight(1f) gives this area all the width left between the two 48 dp buttons. clip comes
    // before clickable so the click feedback follows the small shape.
    Row(
      modifier = Modifier
        .weight(1f)
        .heightIn(min = 48.dp)
        .clip(MaterialTheme.shapes.small)
        .clickable(
          onClickLabel = "Вернуться к звонку",
          role = Role.Button,
          onClick = { engine.openCallScreen() },
        )
        .padding(horizontal = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Decorative only; the row's click label already names the action.
      Icon(
        imageVector = if (onHold) XionIcons.pause else XionIcons.call,
        contentDescription = null,
        tint = Color.White,
      )
      Spacer(Modifier.width(10.dp))
      // The weight lets both text lines ellipsize instead of pushing the hang-up button out.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = call.roomTitle ?: "Звонок",
          color = Color.White,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Text(
          text = status,
          color = Color.White,
          style = MaterialTheme.typography.labelMedium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // clip comes before background, so the hang-up fill is drawn as a circle.
    IconButton(
      onClick = engine::leave,
      modifier = Modifier
        .size(48.dp)
        .clip(CircleShape)
        .background(CallColors.hangUp),
    ) {
      Icon(
        imageVector = XionIcons.callEnd,
        contentDescription = "Завершить звонок",
        tint = Color.White,
      )
    }
  }
}
