/*
 * Meeting record in which every field, joinUrl and insertedAt included, is a non-null String.
 */
package com.evlerio.softphone.data

data class Meeting(
    val id: String,
    val title: String,
    val joinCode: String,
    val joinUrl: String,
    val status: String,
    val insertedAt: String,
)
