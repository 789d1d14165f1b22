/*
 * Lists the app's tabs, each pairing a full title, a short label and a Material filled icon.
 * Declaration order fixes each tab's ordinal and the order entries are returned in.
 */
package com.evlerio.softphone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Voicemail
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The two titles differ only for ACTIVE and MORE; the other tabs repeat one string.
 */
enum class AppTab(val title: String, val shortTitle: String, val icon: ImageVector) {
    DASHBOARD("Dashboard", "Dashboard", Icons.Filled.Dashboard),
    INBOX("Calls", "Calls", Icons.Filled.Call),
    MESSAGES("Messages", "Messages", Icons.Filled.Message),
    VIDEO("Video", "Video", Icons.Filled.Videocam),
    /**
     * Shares the Call icon with INBOX, so the icon alone does not identify a tab.
     */
    ACTIVE("Active Calls", "Active", Icons.Filled.Call),
    QUEUES("Queues", "Queues", Icons.Filled.FormatListBulleted),
    KEYPAD("Keypad", "Keypad", Icons.Filled.Dialpad),
    CONTACTS("Contacts", "Contacts", Icons.Filled.People),
    VOICEMAIL("Voicemail", "Voicemail", Icons.Filled.Voicemail),
    /**
     * Full title Account, short label More, shown with a horizontal-dots icon.
     */
    MORE("Account", "More", Icons.Filled.MoreHoriz),
}
