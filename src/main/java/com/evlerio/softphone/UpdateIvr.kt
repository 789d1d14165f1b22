/*
 * Updates the IVR flow with this id through api and hands the Result to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.IvrFlow

internal suspend fun MainActivity.updateIvr(
  id: String,
  name: String,
  prompt: String,
  option1UserId: String,
  option2QueueId: String,
  done: (Result<IvrFlow>) -> Unit,
) {
  done(api.updateIvr(id, name, prompt, option1UserId, option2QueueId))
}
