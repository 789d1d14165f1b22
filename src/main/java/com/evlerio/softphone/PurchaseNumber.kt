/*
 * Buys a number through api, then on success reloads the workspace into workspaceState before
 * reporting the purchase Result to done.
 */
package com.evlerio.softphone

import androidx.compose.runtime.MutableState

import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.data.PhoneNumber

internal suspend fun MainActivity.purchaseNumber(
  e164: String,
  userId: String?,
  done: (Result<PhoneNumber>) -> Unit,
  workspaceState: MutableState<MobileWorkspace?>,
) {
  val purchase = api.purchaseNumber(e164, userId)
  // A failed purchase is reported at once, and the workspace is left untouched.
  if (purchase.isFailure) {
    done(purchase)
    return
  }
  // Refresh the workspace; keep the current one if the reload fails.
  val workspace = api.workspace()
  val current = workspaceState.value
  workspaceState.value = if (workspace.isFailure) current else workspace.getOrThrow()
  done(purchase)
}
