/*
 * Changes where a number routes through api, then on success reloads the workspace into
 * workspaceState before reporting the update Result to done.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState

import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.data.PhoneNumber

internal suspend fun MainActivity.routeNumber(
  numberId: String,
  routeType: String,
  routeId: String,
  done: (Result<PhoneNumber>) -> Unit,
  workspaceState: MutableState<MobileWorkspace?>,
) {
  val update = api.routeNumber(numberId, routeType, routeId)
  if (update.isFailure) {
    done(update)
    return
  }
  // Refresh the workspace; keep the current one if the reload fails.
  val workspace = api.workspace()
  val current = workspaceState.value
  workspaceState.value = if (workspace.isFailure) current else workspace.getOrThrow()
  // done gets the routing Result even when the workspace reload failed.
  done(update)
}
