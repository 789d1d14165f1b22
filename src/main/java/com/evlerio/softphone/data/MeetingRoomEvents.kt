package com.evlerio.softphone.data

/**
 * Holds roster and signals together. Each signal also carries its own seq.
 */
data class MeetingRoomEvents(
  val seq: Int,
  val roster: List<MeetingParticipant>,
  val signals: List<MeetingSignalEvent>,
)
