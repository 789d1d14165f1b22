package com.evlerio.softphone.data

/**
 * peerId is held apart from the roster, whose entries carry their own peerIds.
 */
data class MeetingRoomJoin(
  val peerId: String,
  val seq: Int,
  val roster: List<MeetingParticipant>,
  val messages: List<MeetingRoomMessage>,
)
