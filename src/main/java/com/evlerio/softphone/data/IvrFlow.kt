/*
 * Flow record with a prompt, two nullable option targets and a published flag.
 */
package com.evlerio.softphone.data

data class IvrFlow(
    val id: String,
    val name: String,
    val prompt: String,
    val option1UserId: String?,
    val option2QueueId: String?,
    val published: Boolean,
)
