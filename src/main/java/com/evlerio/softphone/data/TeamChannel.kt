/*
 * Immutable value holder for a team chat channel; member IDs default to empty.
 */
package com.evlerio.softphone.data

data class TeamChannel(
    val id: String,
    val kind: String,
    val name: String,
    val otherUserId: String?,
    val lastMessageAt: String,
    val memberIds: List<String> = emptyList(),
)
