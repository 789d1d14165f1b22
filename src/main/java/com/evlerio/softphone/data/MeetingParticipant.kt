/*
 * Immutable record of one meeting participant: peer id, name, optional user id, device.
 */
package com.evlerio.softphone.data

data class MeetingParticipant(
  val peerId: String,
  val name: String,
  val userId: String?,
  val device: String,
)
