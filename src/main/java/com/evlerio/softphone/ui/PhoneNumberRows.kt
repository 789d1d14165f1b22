/*
 * Lists a caller's phone numbers as compact rows, each pairing a status dot with the number, its
 * provider and route, and the raw status text, or shows a fallback message when the list is empty.
 */
package com.evlerio.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evlerio.softphone.data.PhoneNumber
import com.evlerio.softphone.ui.theme.Online

@Composable
fun PhoneNumberRows(numbers: List<PhoneNumber>) {
    // An empty list renders only the message and no rows.
    if (numbers.isEmpty()) {
        EmptyPanelText("No phone numbers are assigned.")
    } else {
        // Only the first five entries are drawn; with eight numbers, the last three are dropped
        // and nothing marks them as hidden.
        numbers.take(5).forEach { phoneNumber ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot uses the Online colour only when status equals exactly "active", which
                // is case-sensitive; "Active" or "suspended" get the muted colour.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(
                            if (phoneNumber.status == "active") Online else MaterialTheme.colorScheme.onSurfaceVariant,
                            CircleShape
                        )
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives this column all leftover width, pushing the status text to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(phoneNumber.e164, fontWeight = FontWeight.Medium, maxLines = 1)
                    // Provider and route are joined by a middle dot, so "sip" and "main" show as
                    // "sip · main".
                    Text(
                        "${phoneNumber.provider} · ${phoneNumber.route}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The status string is shown unchanged and can wrap, since it sets no line limit.
                Text(
                    phoneNumber.status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
