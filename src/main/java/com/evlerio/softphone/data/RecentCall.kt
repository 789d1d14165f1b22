package com.evlerio.softphone.data

/**
 * One recent-call row; time and duration are stored as strings, not numbers.
 */
data class RecentCall(
  val id: String,
  val name: String,
  val number: String,
  val type: CallType,
  val time: String,
  val state: String,
  val duration: String,
)
