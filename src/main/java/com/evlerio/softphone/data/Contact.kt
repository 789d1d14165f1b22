/*
 * Contact record where number and identity may be null, and title and source default to empty.
 */
package com.evlerio.softphone.data

data class Contact(
    val id: String,
    val name: String,
    val number: String?,
    val identity: String? = null,
    val presence: Presence,
    val title: String = "",
    val source: String = "",
)
