package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Eine gerichtete Verbindung zwischen zwei Nodes des Workflows. */
@Serializable
data class WorkflowEdge(
    val fromId: String,
    val toId: String,
)
