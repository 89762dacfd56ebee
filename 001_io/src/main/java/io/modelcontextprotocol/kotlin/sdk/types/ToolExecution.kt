package io.modelcontextprotocol.kotlin.sdk.types

import kotlinx.serialization.Serializable

/**
 * The Model Context Protocol (MCP) provides a standardized way for servers to describe
 * additional metadata for tools, including execution-related configuration.
 * The ToolExecution class contains optional fields that describe how a tool is executed.
 *
 * @property taskSupport Indicates the level of support for task-augmented execution of the tool.
 */
@Serializable
public data class ToolExecution(val taskSupport: TaskSupport? = null)
