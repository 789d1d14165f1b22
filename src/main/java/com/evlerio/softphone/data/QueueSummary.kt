package com.evlerio.softphone.data

/**
 * Summarizes one call queue: ring strategy, timeout, no-answer action and agent count.
 */
data class QueueSummary(
  val id: String,
  val name: String,
  val strategy: String,
  val ringTimeout: Int,
  val noAnswerAction: String,
  val agentCount: Int,
)
