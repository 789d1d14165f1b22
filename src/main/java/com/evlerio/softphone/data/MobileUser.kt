package com.evlerio.softphone.data

/**
 * name may be null, while email and identity are non-null Strings.
 */
data class MobileUser(
  val id: String,
  val name: String?,
  val email: String,
  val identity: String,
)
