/*
 * Holds an immutable snapshot of native meeting screen state: status text, connection, mic and
 * camera flags, participants, messages and an optional error.
 */
package com.evlerio.softphone.video

import com.evlerio.softphone.data.MeetingParticipant
import com.evlerio.softphone.data.MeetingRoomMessage

data class NativeMeetingUi(
    val status: String = "Starting",
    val connected: Boolean = false,
    val micMuted: Boolean = false,
    val cameraOff: Boolean = false,
    val participants: List<MeetingParticipant> = emptyList(),
    val messages: List<MeetingRoomMessage> = emptyList(),
    val error: String? = null,
)
