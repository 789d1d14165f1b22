/*
 * Conversation record whose data-class equality compares all eight fields, unreadCount and
 * lastMessageAt included.
 */
package com.evlerio.softphone.data

data class Conversation(
    val id: String,
    val contact: String,
    val contactName: String?,
    val channel: String,
    val ourNumber: String,
    val status: String,
    val unreadCount: Int,
    val lastMessageAt: String,
)
