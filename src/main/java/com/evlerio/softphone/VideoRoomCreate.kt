/*
 * Creates a meeting, reloads the shared meetings list, then makes the new meeting active, and a
 * failure only sets workspaceError.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.Meeting

internal class VideoRoomCreate(
    private val activity: MainActivity,
    private val name: String,
    private val meetings: MutableState<List<Meeting>>,
    private val activeMeeting: MutableState<Meeting?>,
    private val workspaceError: MutableState<String?>,
) {
    suspend fun create() {
        // For example, name "Support" gives the title "Video call with Support".
        val result = activity.api.createMeeting("Video call with $name")
        result
            .onSuccess { meeting ->
                val meetingsResult = activity.api.meetings()
                // Keep the current list if the refresh fails
                meetings.value = meetingsResult.getOrElse { meetings.value }
                // The active meeting comes from the create response rather than the reloaded list,
                // so it is set even when the reload fails.
                activeMeeting.value = meeting
            }
            .onFailure { error -> workspaceError.value = error.message ?: "Could not create video room" }
    }
}
