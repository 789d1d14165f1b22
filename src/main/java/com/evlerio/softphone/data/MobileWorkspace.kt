/*
 * Bundles the user, organization, presence and every list the mobile screens show into one
 * immutable value.
 */
package com.evlerio.softphone.data

data class MobileWorkspace(
  val user: MobileUser,
  val org: MobileOrg,
  val presence: Presence,
  val numbers: List<PhoneNumber>,
  val queues: List<QueueSummary>,
  val recents: List<RecentCall>,
  val contacts: List<Contact>,
  val conversations: List<Conversation>,
  val voicemails: List<Voicemail>,
)
