/*
 * Shows a full-width mini player strip while a voice message plays outside the chat that is on
 * screen. GlobalVoiceBar collects the player's state and hands it, with the player's own toggle,
 * speed and stop methods, to GlobalVoiceBarContent. GlobalVoiceBarContent holds no state and
 * renders only from the State snapshot and callbacks it receives. Tapping the sender name passes
 * the source route to open.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.usableGlassBackdrop
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun GlobalVoiceBar(player:VoicePlayer,visibleChatId:String?,open:(ChatRoute)->Unit){
    // Collection pauses while the lifecycle is below STARTED, and each new State triggers
    // recomposition.
    val state by player.state.collectAsStateWithLifecycle()
    GlobalVoiceBarContent(state,visibleChatId,player::toggleCurrent,player::cycleSpeed,player::stop,open)
}

@Composable
fun GlobalVoiceBarContent(state:VoicePlayer.State,visibleChatId:String?,toggle:()->Unit,speed:()->Unit,stop:()->Unit,open:(ChatRoute)->Unit){
    // With no source, nothing is drawn.
    val source=state.source ?: return
    // Hidden when nothing is loaded or the source chat is already on screen.
    if(state.key==null || source.route.chatId==visibleChatId) return
    val surface=MaterialTheme.colorScheme.surfaceContainerHigh
    val ink=MaterialTheme.colorScheme.onSurface
    // The glass tone depends on whether a backdrop can be sampled; only its foreground is used
    // here, as the content colour.
    val tone=appGlassColors(surface=surface,foreground=ink,sampled=usableGlassBackdrop()!=null)
    Surface(modifier=Modifier.fillMaxWidth().appGlass(surface,ink,RoundedCornerShape(0.dp)),color=Color.Transparent,contentColor=tone.foreground){
        Column(Modifier.fillMaxWidth()){
            Row(Modifier.fillMaxWidth().heightIn(min=52.dp).padding(horizontal=8.dp),verticalAlignment=Alignment.CenterVertically){
                IconButton(onClick=toggle,modifier=Modifier.size(48.dp)){Icon(if(state.playing) XionIcons.pause else XionIcons.playArrow,if(state.playing) "Пауза" else "Играть")}
                Icon(XionIcons.mic,null,Modifier.size(24.dp))
                // weight(1f) gives the name all width left over by the fixed-size buttons. Because
                // padding comes after clickable, the 12dp padding is inside the tappable area.
                Text(source.senderName,Modifier.weight(1f).heightIn(min=48.dp).clickable(onClickLabel="Открыть исходный чат",role=Role.Button){open(source.route)}.padding(12.dp),maxLines=2,overflow=TextOverflow.Ellipsis)
                TextButton(onClick=speed){Text("${state.speed}×")}
                IconButton(onClick=stop,modifier=Modifier.size(48.dp)){Icon(XionIcons.close,"Остановить воспроизведение")}
            }
            // The fraction is position over duration, clamped to 0..1, so 30000 of 120000 ms gives
            // 0.25. A zero or negative duration gives 0 instead of dividing by zero.
            LinearProgressIndicator(progress={if(state.durationMs>0L)(state.positionMs.toFloat()/state.durationMs).coerceIn(0f,1f)else 0f},modifier=Modifier.fillMaxWidth().height(2.dp))
        }
    }
}
