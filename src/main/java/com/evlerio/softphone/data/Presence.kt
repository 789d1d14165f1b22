package com.evlerio.softphone.data

/**
 * Lists the four presence states a user can hold.
 */
enum class Presence {
  ONLINE,
  BUSY,
  AWAY,
  OFFLINE,
}
