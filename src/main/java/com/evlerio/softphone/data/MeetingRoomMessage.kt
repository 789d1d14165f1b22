package com.evlerio.softphone.data

/**
 * userId may be null while userName is non-null. time stays an unparsed String.
 */
data class MeetingRoomMessage(
  val id: String,
  val userId: String?,
  val userName: String,
  val body: String,
  val time: String,
)
