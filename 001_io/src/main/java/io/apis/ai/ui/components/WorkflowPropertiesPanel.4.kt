package io.apis.ai.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowToolCategory

// Forced-tool picker: a dropdown that lists the workflow tools grouped by MCP server
// and by local, shell and task categories, with a search field that filters them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NodeForcedToolPicker(
    node: WorkflowNode,
    controller: ChatController,
    effectiveMcpIds: Set<String>,
    mcpActive: Boolean,
    onToolSelected: (String?) -> Unit,
) {
    val strings = I18n.strings
    val allWorkflowTools = controller.workflowToolNames
    val toolNames = remember(allWorkflowTools, effectiveMcpIds, mcpActive) {
        // With MCP off or no servers chosen, only tools with no MCP server remain; otherwise tools
        // from unselected servers are hidden.
        if (!mcpActive || effectiveMcpIds.isEmpty()) {
            // Solo tools locales, sin prefijo MCP externo
            allWorkflowTools.filter { controller.mcpServerIdOfTool(it) == null }
        } else {
            // Tools locales y tools MCP de servidores seleccionados
            allWorkflowTools.filter { tool ->
                val serverId = controller.mcpServerIdOfTool(tool)
                serverId == null || serverId in effectiveMcpIds
            }
        }
    }
    var expanded by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Armamos las agrupaciones de tools por categoría para el dropdown
    val groups = remember(toolNames, controller.settings.mcpServers, strings) {
        val list = mutableListOf<ToolPickerGroup>()
        val assignedTools = mutableSetOf<String>()

        // 1. Servidores MCP
        val mcpServers = controller.settings.mcpServers
        for (server in mcpServers) {
            val tools = toolNames.filter {
                // A tool joins a server's group when its server id matches or its name carries the
                // "<server name>__" prefix, so a prefixed tool still groups even if
                // mcpServerIdOfTool cannot resolve it.
                controller.mcpServerIdOfTool(it) == server.id || it.startsWith("${server.name}__")
            }
            if (tools.isNotEmpty()) {
                // Tools are recorded here so the catch-all group only gets names no earlier group
                // took; a tool may still appear in both an MCP group and a prefix group below.
                assignedTools.addAll(tools)
                list.add(
                    ToolPickerGroup(
                        categoryId = WorkflowToolCategory.mcpCategory(server.name),
                        headerTitle = server.name,
                        categoryLabel = "${server.name} (${strings.get("wfProps.allTools")})",
                        tools = tools,
                    )
                )
            }
        }

        // 2. Tools Locales (nativas de la app)
        val localTools = toolNames.filter { it.startsWith("local_") }

        if (localTools.isNotEmpty()) {
            assignedTools.addAll(localTools)
            list.add(
                ToolPickerGroup(
                    categoryId = "category:local",
                    headerTitle = strings.get("wfProps.catLocal"),
                    categoryLabel = "${strings.get("wfProps.catLocal")} (${strings.get("wfProps.allTools")})",
                    tools = localTools,
                )
            )
        }

        // 3. Tools de Shell
        val shellTools = toolNames.filter { it.startsWith("shell_") }

        if (shellTools.isNotEmpty()) {
            assignedTools.addAll(shellTools)
            list.add(
                ToolPickerGroup(
                    categoryId = "category:shell",
                    headerTitle = strings.get("wfProps.catShell"),
                    categoryLabel = "${strings.get("wfProps.catShell")} (${strings.get("wfProps.allTools")})",
                    tools = shellTools,
                )
            )
        }

        // 4. Tools de Tareas
        val taskTools = toolNames.filter { it.startsWith("task_") }

        if (taskTools.isNotEmpty()) {
            assignedTools.addAll(taskTools)
            list.add(
                ToolPickerGroup(
                    categoryId = "category:task",
                    headerTitle = strings.get("wfProps.catTask"),
                    categoryLabel = "${strings.get("wfProps.catTask")} (${strings.get("wfProps.allTools")})",
                    tools = taskTools,
                )
            )
        }

        // 5. Otras tools que no caen en los grupos anteriores (por si acaso)
        val otherTools = toolNames.filter { it !in assignedTools }
        // The catch-all group has no categoryId or label, so it can't be picked as a whole
        // category; only its single tools can be chosen.
        if (otherTools.isNotEmpty()) {
            list.add(
                ToolPickerGroup(
                    categoryId = null,
                    headerTitle = strings.get("wfProps.catOther"),
                    categoryLabel = null,
                    tools = otherTools,
                )
            )
        }

        list
    }
    // Filtro de búsqueda: busca también en los títulos de categoría
    val filteredGroups = remember(groups, searchQuery) {
        if (searchQuery.isBlank()) {
            groups
        } else {
            groups.mapNotNull { group ->
                val labelMatches = group.headerTitle.contains(searchQuery, ignoreCase = true) ||
                        (group.categoryLabel?.contains(searchQuery, ignoreCase = true) == true)
                // When the header or category label matches, the whole group is kept unfiltered;
                // e.g. searching "shell" shows every shell tool, not just names containing it.
                val matchedTools = if (labelMatches) {
                    group.tools
                } else {
                    group.tools.filter { it.contains(searchQuery, ignoreCase = true) }
                }
                // Groups with no label match and no matching tools are dropped, so an empty group
                // never shows under a search.
                if (labelMatches || matchedTools.isNotEmpty()) {
                    group.copy(tools = matchedTools)
                } else {
                    null
                }
            }
        }
    }
    val displayValue = remember(node.forcedToolName, strings) {
        val forcedId = node.forcedToolName
        when {
            forcedId == null -> ""
            // The stored id for an MCP category is "category:mcp:" plus the server name, so the
            // text after the prefix is shown as the server name with the all-tools suffix.
            forcedId.startsWith("category:mcp:") -> {
                val serverName = forcedId.removePrefix("category:mcp:")
                "$serverName (${strings.get("wfProps.allTools")})"
            }
            forcedId == "category:local" -> "${strings.get("wfProps.catLocal")} (${strings.get("wfProps.allTools")})"
            forcedId == "category:shell" -> "${strings.get("wfProps.catShell")} (${strings.get("wfProps.allTools")})"
            forcedId == "category:task" -> "${strings.get("wfProps.catTask")} (${strings.get("wfProps.allTools")})"
            else -> forcedId
        }
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            expanded = it
            if (it) searchQuery = ""
        },
    ) {
        // The field is read-only and takes no typed input; it only shows the current choice, blank
        // when no tool is forced.
        OutlinedTextField(
            value = displayValue,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, enabled = true),
            enabled = false,
            readOnly = true,
            label = { Text(strings.get("wfProps.forcedTool")) },
            placeholder = { Text(strings.get("wfProps.noForcedTool")) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The filtered groups are passed, so the menu reflects the current search query.
            NodeForcedToolPickerContent(node, { expanded = it }, searchQuery, { searchQuery = it }, filteredGroups, strings, onToolSelected)
        }
    }
}
