package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * A single stage of a [Workflow].
 *
 * Which fields matter depends on [type]:
 * - [WorkflowNodeType.AGENT]: [prompt], [providerId], [modelId], [mcpOverrideEnabled],
 *   [enabledMcpServerIds], [forcedToolName] (Tool Call mode only),
 *   [accessSharedHistory].
 * - [WorkflowNodeType.SUB_WORKFLOW]: [subWorkflowId], [accessSharedHistory].
 */
@Serializable
data class WorkflowNode(
    /** Stable id; edges reference these. */
    val id: String,
    val type: WorkflowNodeType = WorkflowNodeType.AGENT,
    /** Display name on the canvas. */
    val title: String,
    /** The instruction for this stage; may contain `{previous_output}` and other builtins. */
    val prompt: String = "",
    /** Empty string means "this node follows the DEFAULT_AI setting". */
    val providerId: String = "",
    val modelId: String = "",
    /**
     * Tool Call mode: when non-null, this node dispatches the MCP tool with
     * this exact name. When null, this is a normal, non-tool-calling AGENT node.
     */
    val forcedToolName: String? = null,
    /** Whether this node gets the shared history appended to its prompt. */
    val accessSharedHistory: Boolean = true,
    /** This node's own MCP server ids, used only when [mcpOverrideEnabled] is true. */
    val enabledMcpServerIds: List<String> = emptyList(),
    /**
     * When true, this node uses its own [enabledMcpServerIds] instead of the
     * MCP servers the run inherits.
     */
    val mcpOverrideEnabled: Boolean = false,
    val onError: WorkflowOnError = WorkflowOnError.STOP,
    /** For [WorkflowNodeType.SUB_WORKFLOW]; null when none is set. */
    val subWorkflowId: String? = null,
    val position: NodePosition = NodePosition(),
)
