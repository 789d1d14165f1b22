/*
 * Fetches a channel's messages and passes the api result straight to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.TeamMessage

internal suspend fun MainActivity.loadTeamMessages(
  channelId: String,
  done: (Result<List<TeamMessage>>) -> Unit,
) {
  done(api.teamMessages(channelId))
}
