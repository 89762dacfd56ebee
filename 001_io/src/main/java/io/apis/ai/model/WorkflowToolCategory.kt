package io.apis.ai.model

/**
 * Category sentinel helpers for workflow tool binding.
 *
 * Sentinel format: `category:<name>`.
 *
 * Reserved names: `category:local`, `category:shell`, `category:task`,
 * `category:mcp:<serverName>`.
 */
object WorkflowToolCategory {
    const val PREFIX = "category:"
    /**
     * Starts with PREFIX, so MCP sentinels also satisfy isCategory.
     */
    const val MCP_PREFIX = "category:mcp:"
    const val LOCAL       = "category:local"
    const val SHELL       = "category:shell"
    const val TASK        = "category:task"

    fun isCategory(constraint: String): Boolean = constraint.startsWith(PREFIX)

    fun mcpCategory(serverName: String): String = "$MCP_PREFIX$serverName"

    fun mcpServerNameFromCategory(constraint: String): String? =
        if (constraint.startsWith(MCP_PREFIX)) constraint.removePrefix(MCP_PREFIX) else null

    /** Resolves whether `calledToolName` matches `forcedConstraint`. An empty
     *  constraint always matches; a non-category one is compared literally. For an
     *  MCP category, `mcpServerNameOfTool` (optional) is used when the tool name
     *  does not start with `<serverName>__`. */
    fun matchesConstraint(
        calledToolName: String,
        forcedConstraint: String,
        mcpServerNameOfTool: ((String) -> String?)? = null,
    ): Boolean {
        // Blank includes whitespace-only constraints, which match any tool.
        if (forcedConstraint.isBlank()) return true
        if (!isCategory(forcedConstraint)) return calledToolName == forcedConstraint

        if (forcedConstraint.startsWith(MCP_PREFIX)) {
            val serverName = forcedConstraint.removePrefix(MCP_PREFIX)
            // A bare `category:mcp:` with no server name matches nothing.
            if (serverName.isBlank()) return false
            // Case-insensitive prefix check: `category:mcp:Git` matches `git__status`.
            if (calledToolName.startsWith("${serverName}__", ignoreCase = true)) return true
            // Without a resolver, or if it returns null, the call never matches.
            val calledServer = mcpServerNameOfTool?.invoke(calledToolName) ?: return false
            return calledServer.equals(serverName, ignoreCase = true)
        }
        // These prefix checks are case-sensitive, unlike the MCP server check.
        return when (forcedConstraint) {
            TASK  -> calledToolName.startsWith("task_")
            LOCAL -> calledToolName.startsWith("local_")
            SHELL -> calledToolName.startsWith("shell_")
            // Unknown category — fall back to a literal compare.
            else -> calledToolName == forcedConstraint
        }
    }
}
