package com.evlerio.softphone.data

/**
 * payloadJson is kept as raw text, and nothing here parses or validates it.
 */
data class MeetingSignalEvent(
  val seq: Int,
  val from: String,
  val to: String,
  val payloadJson: String,
)
