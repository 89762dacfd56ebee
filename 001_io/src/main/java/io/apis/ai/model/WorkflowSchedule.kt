/*
 * Serializable workflow schedule of a cron expression, a next run time and an autoStart flag that
 * defaults to true.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowSchedule(
    val cronExpression: String,
    val nextRunAt: Long,
    val autoStart: Boolean = true
)
