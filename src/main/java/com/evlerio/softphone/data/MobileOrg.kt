package com.evlerio.softphone.data

/**
 * All four fields are non-null Strings, and status is not limited to fixed values.
 */
data class MobileOrg(
  val id: String,
  val name: String,
  val slug: String,
  val status: String,
)
