/*
 * Asks api to create an IVR flow and hands the Result, success or failure, to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.IvrFlow

internal suspend fun MainActivity.createIvr(
  name: String,
  prompt: String,
  option1UserId: String,
  option2QueueId: String,
  done: (Result<IvrFlow>) -> Unit,
) {
  done(api.createIvr(name, prompt, option1UserId, option2QueueId))
}
