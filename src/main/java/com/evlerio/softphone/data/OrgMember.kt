package com.evlerio.softphone.data

/**
 * Describes one organization member; only the name may be absent.
 */
data class OrgMember(
  val id: String,
  val membershipId: String,
  val name: String?,
  val email: String,
  val role: String,
)
