/*
 * Serializable workflow options; by default questions are disallowed and no MCP server ids are
 * enabled.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowSettings(
    val allowQuestions: Boolean = false,
    val enabledMcpServerIds: List<String> = emptyList(),
)
