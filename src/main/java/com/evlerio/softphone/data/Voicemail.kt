/*
 * Immutable voicemail entry, defaulting to unheard = false and a null recording URL.
 */
package com.evlerio.softphone.data

data class Voicemail(
    val id: String,
    val name: String,
    val number: String,
    val time: String,
    val duration: String,
    val transcript: String,
    val unheard: Boolean = false,
    val recordingUrl: String? = null,
)
