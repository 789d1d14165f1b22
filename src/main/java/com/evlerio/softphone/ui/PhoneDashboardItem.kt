/*
 * Renders the opening item of a lazy dashboard list: a header row with a time-of-day greeting, a
 * date label and an initials avatar, followed by a row with a presence chip and an assistant card.
 * All data arrives through the constructor, and invoke emits the composables when called inside a
 * lazy item. Presence falls back to OFFLINE whenever workspace is null. The chip either sets the
 * caller-owned showPresenceDialog state to true or calls onRequestSignIn.
 */
package com.evlerio.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.data.Presence
import java.time.ZonedDateTime

/**
 * Dashboard intro item: greeting, avatar, presence chip and assistant card.
 */
class PhoneDashboardItem(
    private val displayName: String,
    private val workspace: MobileWorkspace?,
    private val now: ZonedDateTime,
    private val firstName: String,
    private val dateLabel: String,
    private val signedIn: Boolean,
    private val onRequestSignIn: () -> Unit,
    private val insights: List<String>,
    private val insightAction: () -> Unit,
    private val showPresenceDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // 10.dp matches the spacing between the chip and the card.
        Column (verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight gives the text all width left over after the 42.dp avatar, so a long name
                // is cut with an ellipsis instead of pushing the avatar out.
                Column(Modifier.weight(1f)) {
                    // The greeting gets only the hour (0–23) of now; at 14:30 it receives 14.
                    Text(
                        text = "${greetingFor(now.hour)}, $firstName",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = dateLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // With no workspace, the avatar shows OFFLINE.
                val presence = workspace?.presence ?: Presence.OFFLINE
                InitialsAvatar(displayName, 42.dp, presence)
            }

            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val presence = workspace?.presence ?: Presence.OFFLINE
                // Signed-in users pick a presence; others are asked to sign in first
                val onPresenceChipClick = remember(signedIn, onRequestSignIn) {
                    {
                        // signedIn is captured when the lambda is built; keying remember on it
                        // makes a sign-in change produce a new lambda rather than keeping the old
                        // branch.
                        if (signedIn) {
                            // The write goes to state owned by the caller, which decides how to
                            // show the dialog.
                            showPresenceDialog.value = true
                        } else {
                            onRequestSignIn()
                        }
                    }
                }
                PresenceStatusChip(presence, onClick = onPresenceChipClick)
                // An empty insights list yields a count of 0 and the fallback text; weight lets
                // the card fill the row width after the chip.
                AiAssistantCard(
                    insightCount = insights.size,
                    primaryInsight = insights.firstOrNull() ?: "No urgent follow-ups",
                    onClick = insightAction,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
