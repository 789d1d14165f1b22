/*
 * Creates a team channel, reloads the shared channel list on success, and reports the create
 * Result to done either way.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.TeamChannel

internal class TeamChannelCreate(
    private val activity: MainActivity,
    private val name: String,
    private val done: (Result<TeamChannel>) -> Unit,
    private val teamChannels: MutableState<List<TeamChannel>>,
) {
    suspend fun create() {
        val result = activity.api.createTeamChannel(name)
        result
            .onSuccess {
                val channelsResult = activity.api.teamChannels()
                // Keep the current list if the refresh fails
                teamChannels.value = channelsResult.getOrElse { teamChannels.value }
                // done runs after the reload, so when the reload succeeded the caller already
                // finds the new channel in teamChannels.
                done(result)
            }
            .onFailure { done(result) }
    }
}
