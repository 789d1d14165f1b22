/*
 * Sets the user's presence through the api, then reloads the shared workspace state so the UI
 * reflects the new status. The workspace reload runs only after the presence call succeeds, and a
 * failed presence call only writes a message to workspaceError.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.data.Presence

internal class PresenceUpdate(
    private val activity: MainActivity,
    private val presence: Presence,
    private val workspace: MutableState<MobileWorkspace?>,
    private val workspaceError: MutableState<String?>,
) {
    suspend fun update() {
        val result = activity.api.setPresence(presence)
        result
            .onSuccess {
                val workspaceResult = activity.api.workspace()
                // Keep the current workspace if the refresh fails
                workspace.value = workspaceResult.getOrElse { workspace.value }
                // Push registration happens only when going online; other presences skip it.
                if (presence == Presence.ONLINE) {
                    activity.registerForPush()
                }
            }
            .onFailure { error -> workspaceError.value = error.message ?: "Could not update availability" }
    }
}
