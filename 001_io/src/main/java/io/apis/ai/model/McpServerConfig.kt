/*
 * Serializable settings for one MCP server, either a local command or a remote HTTP endpoint.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class McpServerConfig(
    val id: String,
    val name: String,
    val command: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val type: McpServerType = McpServerType.STDIO,
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val enabled: Boolean = true
) {
    /**
     * True only for HTTP; the default STDIO type gives false.
     */
    val isRemote: Boolean get() = type == McpServerType.HTTP

    companion object
}
