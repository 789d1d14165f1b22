/*
 * Sends a channel message, reloads the shared channel list, then passes the send result to done.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.TeamChannel
import com.evlerio.softphone.data.TeamMessage

internal suspend fun MainActivity.sendTeamMessage(
  channelId: String,
  body: String,
  done: (Result<TeamMessage>) -> Unit,
  teamChannels: MutableState<List<TeamChannel>>,
) {
  val result = api.sendTeamMessage(channelId, body)
  // Failure skips the reload.
  if (result.isFailure) {
    done(result)
    return
  }

  val channels = api.teamChannels()
  // Keep the current list when the refresh fails
  val current = teamChannels.value
  teamChannels.value = if (channels.isFailure) current else channels.getOrThrow()

  // The send result is reported even if the reload failed.
  done(result)
}
