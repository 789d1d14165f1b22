/*
 * Creates a meeting through the api, refreshes the shared meeting list, then reports the creation
 * result.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.Meeting

internal suspend fun MainActivity.createMeeting(
  title: String,
  done: (Result<Meeting>) -> Unit,
  meetingList: MutableState<List<Meeting>>,
) {
  val result = api.createMeeting(title)
  // A failed creation skips the refresh and leaves the list untouched.
  if (result.isFailure) {
    done(result)
    return
  }

  val meetings = api.meetings()
  // Keep the current list when the refresh fails
  val current = meetingList.value
  meetingList.value = if (meetings.isFailure) current else meetings.getOrThrow()

  done(result)
}
