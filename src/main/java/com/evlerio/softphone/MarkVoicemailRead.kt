/*
 * Marks a voicemail read through the api; success bumps a refresh counter, and failure records a
 * message for the workspace.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evlerio.softphone.data.Voicemail

internal suspend fun MainActivity.markVoicemailRead(
  voicemail: Voicemail,
  refreshTick: MutableIntState,
  workspaceError: MutableState<String?>,
) {
  val result = api.markVoicemailRead(voicemail.id)
  if (result.isSuccess) {
    refreshTick.intValue++
  }

  val error = result.exceptionOrNull()
  if (error != null) {
    // A null exception message falls back to the fixed text.
    workspaceError.value = error.message ?: "Could not update voicemail"
  }
}
