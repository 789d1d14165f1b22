/*
 * Renders a live meeting screen: it builds one NativeMeetingSession per meeting id, starts it
 * once, and disposes it when the screen leaves composition or the id changes. The session's ui and
 * remoteRenderers flows are collected as Compose state, and participants and messages are read
 * from ui. The chat draft is held locally, passed down to the side panel, and cleared after being
 * handed to sendMessage. The layout switches on
 * available width between a stacked phone column and a side-by-side row; both branches use the
 * same top bar, video stage and side panel.
 */
package com.evlerio.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evlerio.softphone.data.ApiClient
import com.evlerio.softphone.data.Meeting
import com.evlerio.softphone.data.MeetingParticipant
import com.evlerio.softphone.data.MeetingRoomMessage
import com.evlerio.softphone.ui.theme.Brand
import com.evlerio.softphone.video.NativeMeetingSession
import org.webrtc.SurfaceViewRenderer

@Composable
fun NativeConferenceScreen(meeting: Meeting, api: ApiClient, onLeave: () -> Unit, onRequestMediaPermissions: () -> Unit) {
    val context = LocalContext.current
    // Keyed on meeting.id, so recompositions reuse the same session and only a different id builds
    // a new one; both effects below are keyed on this object, so a new id disposes the old session
    // and starts the new one.
    val session = remember(meeting.id) { NativeMeetingSession(context, api, meeting) }
    val ui by session.ui.collectAsState()
    val remoteRenderers by session.remoteRenderers.collectAsState()
    // The draft lives above both layout branches, so typed text survives a width change that swaps
    // the phone and wide layouts; it is not keyed on the meeting.
    var draft by remember { mutableStateOf("") }

    // The permission callback is a plain non-suspending lambda, so start runs as soon as it
    // returns; nothing here waits for a grant result.
    LaunchedEffect(session) {
        onRequestMediaPermissions()
        session.start()
    }
    // Runs when the screen leaves composition or when the session key changes, releasing the
    // session that was in use.
    DisposableEffect(session) { onDispose { session.close() } }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Width decides the layout: a 600dp window gets the stacked column, an 800dp window
            // gets the row with a side panel.
            val isPhone = maxWidth < 720.dp
            if (isPhone) {
                Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Title falls back to the join code when the title is blank.
                    MeetingTopBar(ui.status, ui.participants.size, onLeave, meeting.title.ifBlank { meeting.joinCode })
                    // The video stage and the side panel share the height left after the top bar
                    // by equal weights, so the panel keeps room for its message row.
                    VideoStage(session = session, remoteRenderers = remoteRenderers, modifier = Modifier.weight(1f))
                    MeetingSidePanel(
                        ui.participants,
                        ui.messages,
                        draft,
                        { draft = it },
                        { session.sendMessage(draft); draft = "" },
                        Modifier.weight(1f),
                    )
                }
            } else {
                Row(Modifier.fillMaxSize().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Weights 2.8 to 1 give the video column about 74% of the width left after
                    // padding and spacing.
                    Column(Modifier.weight(2.8f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        MeetingTopBar(ui.status, ui.participants.size, onLeave, meeting.title.ifBlank { meeting.joinCode })
                        VideoStage(session = session, remoteRenderers = remoteRenderers, modifier = Modifier.weight(1f))
                    }
                    MeetingSidePanel(
                        ui.participants,
                        ui.messages,
                        draft,
                        { draft = it },
                        { session.sendMessage(draft); draft = "" },
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

@Composable
private fun VideoStage(session: NativeMeetingSession, remoteRenderers: Map<String, SurfaceViewRenderer>, modifier: Modifier = Modifier) {
    // Collects ui itself so the mic and camera icons update without the caller passing state down.
    val ui by session.ui.collectAsState()
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (remoteRenderers.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Waiting for participants", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Items are keyed by the map key so a tile keeps its identity when others
                        // join or leave. The factory runs only when an item is first composed, so
                        // the tile shows the renderer object present at that time.
                        items(remoteRenderers.entries.toList(), key = { it.key }) { (_, renderer) ->
                            AndroidView(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                factory = { renderer },
                            )
                        }
                    }
                }
                // Local camera preview in the bottom-right corner
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                        .width(132.dp).aspectRatio(0.75f),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Black,
                    shadowElevation = 4.dp,
                ) {
                    // Declared after the remote content inside the Box, so it draws on top; width
                    // 132dp with aspectRatio 0.75 gives a 132x176dp preview.
                    AndroidView(factory = { session.localRenderer }, modifier = Modifier.fillMaxSize())
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                FilledTonalIconButton(onClick = { session.toggleMic() }) {
                    // MicOff shows while the microphone is muted.
                    Icon(if (ui.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic, contentDescription = "Toggle microphone")
                }
                Spacer(Modifier.width(14.dp))
                FilledTonalIconButton(onClick = { session.toggleCamera() }) {
                    // The crossed-out camera shows while the camera is off.
                    Icon(if (ui.cameraOff) Icons.Filled.VideocamOff else Icons.Filled.Videocam, contentDescription = "Toggle camera")
                }
            }
        }
    }
}

@Composable
private fun MeetingSidePanel(
    participants: List<MeetingParticipant>,
    messages: List<MeetingRoomMessage>,
    draft: String,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.People, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand)
                Spacer(Modifier.width(8.dp))
                Text("Participants", fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            // At most the first 8 participants are listed, while the top bar count uses the full
            // list size.
            participants.take(8).forEach { participant ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    InitialsAvatar(participant.name, size = 30.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(participant.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(participant.device, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("Room chat", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives chat only the height left after the participant rows; in the
            // phone panel that can be very little.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder is a separate item, and items over the empty list adds nothing,
                // so the column shows just this text.
                if (messages.isEmpty()) {
                    item { Text("No messages yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // Message ids are used as lazy keys; Compose requires keys to be unique within the
                // list, so duplicate ids would throw.
                items(messages, key = { it.id }) { message ->
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Column(Modifier.fillMaxWidth().padding(8.dp)) {
                            // A blank sender name is shown as "Participant".
                            Text(message.userName.ifBlank { "Participant" }, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(message.body)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = draft, onValueChange = onDraft, modifier = Modifier.weight(1f), placeholder = { Text("Message") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                // isNotBlank disables the button for empty or whitespace-only drafts, so the
                // button never sends them; other text is passed on untrimmed.
                FilledTonalIconButton(onClick = onSend, enabled = draft.isNotBlank()) {
                    Icon(Icons.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}
