/*
 * Immutable value holder for one team chat message, with sender ID and name.
 */
package com.evlerio.softphone.data

data class TeamMessage(
    val id: String,
    val userId: String,
    val userName: String,
    val body: String,
    val time: String,
)
