/*
 * One message held as plain strings; direction, status and time are kept as unparsed text.
 */
package com.evlerio.softphone.data

data class ConversationMessage(
    val id: String,
    val direction: String,
    val from: String,
    val to: String,
    val body: String,
    val status: String,
    val time: String,
)
