package com.evlerio.softphone.data

/**
 * Groups four lists. Data-class equality compares them element by element.
 */
data class MobileAdmin(
  val members: List<OrgMember>,
  val numbers: List<PhoneNumber>,
  val queues: List<QueueSummary>,
  val flows: List<IvrFlow>,
)
