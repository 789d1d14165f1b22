/*
 * Gets a voice token and dials the number with it, or reports why the token request failed.
 */
package com.evlerio.softphone

internal suspend fun MainActivity.startVoiceCall(number: String) {
  val token = api.voiceToken()
  if (token.isSuccess) {
    calls.call(token.getOrThrow(), number)
  }

  val error = token.exceptionOrNull()
  if (error != null) {
    calls.fail(error.message ?: "Could not get voice token")
  }
}
