/*
 * Transport kinds for MCP servers, each with a localized label.
 */
package io.apis.ai.model

import io.apis.ai.i18n.I18n
import kotlinx.serialization.Serializable

@Serializable
enum class McpServerType {
    STDIO,
    HTTP;

    /**
     * Read from I18n strings on every access, not cached.
     */
    val label: String
        get() = when (this) {
            STDIO -> I18n.strings["settings.mcpTypeStdio"]
            HTTP -> I18n.strings["settings.mcpTypeHttp"]
        }
}
