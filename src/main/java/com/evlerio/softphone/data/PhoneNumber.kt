package com.evlerio.softphone.data

/**
 * One phone number and its routing; user, queue and flow ids default to null.
 */
data class PhoneNumber(
  val id: String,
  val e164: String,
  val status: String,
  val provider: String,
  val route: String,
  val assignedUserId: String? = null,
  val queueId: String? = null,
  val flowId: String? = null,
)
