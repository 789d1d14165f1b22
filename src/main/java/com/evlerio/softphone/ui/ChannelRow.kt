/*
 * Renders one team channel as a list row: an avatar, then the name above a kind label, then the
 * last-message time at the trailing edge, all from the channel's fields.
 */
package com.evlerio.softphone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evlerio.softphone.data.TeamChannel

@Composable
fun ChannelRow(channel: TeamChannel) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any kind other than "dm" gets a "#" prefix, so the avatar receives the same string as
        // the title.
        InitialsAvatar(name = if (channel.kind == "dm") channel.name else "#${channel.name}")
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column the leftover width, which keeps the timestamp at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (channel.kind == "dm") channel.name else "#${channel.name}",
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            // Only the exact kind "dm" reads "Direct message"; every other kind, including unknown
            // ones, reads "Group chat".
            Text(
                text = if (channel.kind == "dm") {
                    "Direct message"
                } else {
                    "Group chat"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Shown as stored, with no formatting.
        Text(
            text = channel.lastMessageAt,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
