/*
 * Renders a game-screen panel for calling the other players in a game, or for switching the camera
 * once the viewer is already in that chat's call room, along with a row of video tiles.
 * gameCallRecipients decides who may be called; a null result hides the whole panel. The engine's
 * state flow drives both the button's enabled state and its label. A click rechecks the engine's
 * current state before starting a call. A LaunchedEffect watches the state after a request and
 * turns a new engine error into a local message.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.RtcVideo
import ru.garsario.garsario.feature.calls.screen.CallVideo

// The other players to call, or null unless the viewer sits in a waiting or active game
// whose player ids are all present and distinct.
fun JsonObject.gameCallRecipients(userId: String): List<String>? {
  // Any status other than waiting or active gives null, so finished or unknown games offer no
  // call.
  if (text("status") !in setOf("waiting", "active")) return null
  val players = playerIds()
  val viewer = number("viewerIndex") ?: return null
  // The viewer must sit at viewerIndex. For example, with players [a, b], viewerIndex 1 and userId
  // b, the result is [a]. A userId that is not at that seat, or a one-player game, gives null.
  if (players.getOrNull(viewer) != userId || players.size < 2) return null
  // Blank or repeated ids reject the whole list rather than filtering it. This keeps each
  // recipient unique, and later these ids serve as LazyRow keys.
  if (players.any(String::isBlank) || players.distinct().size != players.size) return null
  return players.filterNot { it == userId }
}

@Composable
fun GameCallPanel(
  route: ChatGamesRoute,
  party: JsonObject,
  userId: String,
  canAct: () -> Boolean,
  currentParty: () -> JsonObject?,
) {
  // remember keeps a single engine reference across recompositions instead of asking the graph on
  // each one.
  val engine = remember { Xion.graph.callEngine() }
  val call by engine.state.collectAsStateWithLifecycle()
  // Returning here skips the Column entirely, so nothing is drawn when there is no one to call.
  val recipients = party.gameCallRecipients(userId) ?: return
  val here = call.isGameRoom(route.chatId)
  val direct = route.peerId != null
  // In a direct chat the only valid recipient list is exactly [peerId]. Players [me, p] with
  // peerId p pass; a three-player game fails.
  val validRecipients = !direct || recipients == listOf(route.peerId)
  var requested by remember { mutableStateOf(false) }
  var pendingError by remember { mutableStateOf<String?>(null) }
  var localError by remember { mutableStateOf<String?>(null) }
  // Reruns on each state change while a request is pending. The request is cleared if a call in
  // another room becomes active, or if an error appears. Outside the room, an error counts only
  // when it differs from pendingError, the one captured at click time, so a stale error left over
  // from an earlier call is not shown again.
  LaunchedEffect(call, requested) {
    if (!requested) return@LaunchedEffect
    when {
      call.active && !here -> requested = false
      call.lastError != null && (here || call.lastError != pendingError) -> {
        localError = call.lastError
        requested = false
      }
    }
  }
  val videoOn = call.cameraOpen && !call.cameraOff
  // Inside the room the button toggles video and needs an acknowledged, unheld call that is not
  // screen sharing. Outside the room it needs valid recipients and no other active or switching
  // call.
  val usable = if (here) {
    call.serverAcked && !call.onHold && !call.heldByPeer && !call.screenSharing && !call.switchingCall
  } else {
    validRecipients && !call.active && !call.switchingCall
  }
  Column(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)).padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    OutlinedButton(
      onClick = {
        if (!canAct()) return@OutlinedButton
        val current = currentParty()?.gameCallRecipients(userId) ?: return@OutlinedButton
        val fresh = engine.state.value
        if (fresh.isGameRoom(route.chatId)) {
          // Rechecks the same conditions as `usable` against the engine's current state, since the
          // composed `call` may be out of date by the time of the click; a camera that is on is
          // turned off, as the label says, and otherwise video is enabled.
          if (fresh.serverAcked && !fresh.onHold && !fresh.heldByPeer &&
            !fresh.screenSharing && !fresh.switchingCall
          ) {
            if (fresh.cameraOpen && !fresh.cameraOff) engine.toggleCamera()
            else engine.enableVideoForRoom(route.chatId, fresh.activeCallId)
          }
          return@OutlinedButton
        }
        if (fresh.active || fresh.switchingCall || (direct && current != listOf(route.peerId))) return@OutlinedButton
        pendingError = fresh.lastError
        localError = null
        requested = true
        if (direct) engine.startCallMinimized(route.chatId, route.title, false, true)
        else engine.startSelectedCall(route.chatId, route.title, false, current, true)
      },
      enabled = usable,
    ) { Text(if (here && videoOn) "Выключить камеру" else if (here) "Включить камеру" else "Позвонить игрокам") }
    // A locally captured error takes precedence. The engine's own lastError is shown only while in
    // this game's room.
    val shown = localError ?: if (here) call.lastError else null
    if (shown != null) Text(shown, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    if (here) {
      // The local preview is hidden while screen sharing, even if the camera is on.
      val local = call.localVideoTrack?.takeIf { videoOn && !call.screenSharing }
      // Only peers who are players in this game and whose cameras are on get a tile.
      val remote = call.peers.filter { it.userId in recipients && it.hasVideo && !it.remoteCameraOff }
      // The row appears only if at least one tile would actually render. GamePeerItem drops peers
      // that have no track.
      if (local != null || remote.any { it.videoTrack != null }) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // The local tile is keyed by userId, which cannot clash with peer keys because
          // recipients exclude userId.
          if (local != null) item(key = userId) { GameVideoTile("Вы", local, mirror = true) }
          items(remote, key = { it.userId }) { GamePeerItem(it, party) }
        }
      }
    }
  }
}

/**
 * The viewer is in the game's room when an active call's roomId equals the chat id.
 */
private fun CallEngineState.isGameRoom(chatId: String) = active && roomId == chatId

@Composable
private fun GameVideoTile(name: String, track: RtcVideo, mirror: Boolean) {
  Column(Modifier.width(126.dp)) {
    CallVideo(
      track = track,
      mirror = mirror,
      false,
      modifier = Modifier.fillMaxWidth().height(74.dp).clip(RoundedCornerShape(8.dp)),
    )
    Text(name, style = MaterialTheme.typography.labelSmall, maxLines = 1)
  }
}

/** Видео игрока из звонка с подписью его места за столом. */
@Composable
private fun GamePeerItem(peer: CallPeer, party: JsonObject) {
  val track = peer.videoTrack ?: return
  // Peers reaching here were filtered to recipients taken from this same party's playerIds, so
  // indexOf finds their seat.
  GameVideoTile(party.playerLabel(party.playerIds().indexOf(peer.userId)), track, mirror = false)
}
