/*
 * Opens a direct-message channel with a user, then reloads the shared channel list and reports the
 * creation result through done.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.TeamChannel

internal suspend fun MainActivity.openDirectChannel(
  userId: String,
  done: (Result<TeamChannel>) -> Unit,
  teamChannels: MutableState<List<TeamChannel>>,
) {
  val result = api.createDirectMessage(userId)
  // On failure the channel list is not refreshed.
  if (result.isFailure) {
    done(result)
    return
  }

  val channels = api.teamChannels()
  // Keep the current list when the refresh fails
  val current = teamChannels.value
  teamChannels.value = if (channels.isFailure) current else channels.getOrThrow()

  done(result)
}
