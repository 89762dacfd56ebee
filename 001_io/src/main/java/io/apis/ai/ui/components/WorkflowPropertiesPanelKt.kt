package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/**
 * Editable properties of a workflow node: name, prompt, provider, model, forced tool,
 * shared history, error handling and MCP servers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NodeProperties(
    workflow: Workflow,
    node: WorkflowNode,
    controller: ChatController,
    onUpdateNode: (WorkflowNode) -> Unit
) {
    val strings = I18n.strings
    OutlinedTextField(
        value = node.title,
        onValueChange = { onUpdateNode(node.copy(title = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.get("wfProps.name")) },
        singleLine = true
    )
    Spacer(modifier = Modifier.height(12.dp))
    // Input, start and subworkflow nodes stop after the name field. They never show prompt,
    // provider, model, tool, history, error or MCP settings.
    if (node.type == WorkflowNodeType.INPUT) {
        Text(strings.get("wfProps.inputHint"), color = textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    if (node.type == WorkflowNodeType.START) {
        Text(strings.get("wfProps.startHint"), color = textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    // Subworkflow nodes get their own property set instead of the prompt-based fields below.
    if (node.type == WorkflowNodeType.SUBWORKFLOW) {
        SubWorkflowProperties(workflow, node, controller, onUpdateNode)
        return
    }
    OutlinedTextField(
        value = node.prompt,
        onValueChange = { onUpdateNode(node.copy(prompt = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.get("wfProps.promptLabel")) },
        minLines = 4,
        maxLines = 8
    )
    Spacer(modifier = Modifier.height(16.dp))
    // Menu open state is local UI state held across recompositions. It is never written into the
    // node.
    var providerExpanded by remember { mutableStateOf(false) }
    val providers = controller.settings.providers
    // Shown provider falls back from the node's own provider to the active provider, then to the
    // first configured one. An id that no longer matches any provider falls through the same way.
    // Only when no providers exist does the label show the standard option.
    val activeProvider = providers.find { it.id == node.providerId }
        ?: providers.find { it.id == controller.settings.activeProviderId }
        ?: providers.firstOrNull()
    ExposedDropdownMenuBox(
        expanded = providerExpanded,
        onExpandedChange = { providerExpanded = it }
    ) {
        OutlinedTextField(
            value = activeProvider?.name ?: strings.get("wfProps.standardModel"),
            onValueChange = {},
            readOnly = true,
            label = { Text(strings.get("wfProps.provider")) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = providerExpanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true)
        )
        ExposedDropdownMenu(
            expanded = providerExpanded,
            onDismissRequest = { providerExpanded = false }
        ) {
            // Default option: Standard (no override)
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.standardModel")) },
                onClick = {
                    onUpdateNode(node.copy(providerId = ""))
                    providerExpanded = false
                },
                trailingIcon = {
                    if (node.providerId.isEmpty()) Icon(Icons.Filled.Check, contentDescription = null, tint = seafoam, modifier = Modifier.size(16.dp))
                }
            )
            providers.forEach { p ->
                DropdownMenuItem(
                    text = { Text(p.name) },
                    onClick = {
                        onUpdateNode(node.copy(providerId = p.id))
                        providerExpanded = false
                    },
                    trailingIcon = {
                        if (node.providerId == p.id) Icon(Icons.Filled.Check, contentDescription = null, tint = seafoam, modifier = Modifier.size(16.dp))
                    }
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    // Receives the raw node provider id, not the resolved fallback above, so null still means "no
    // override".
    NodeModelPicker(
        node = node,
        controller = controller,
        activeProviderId = node.providerId,
        onModelSelected = { model -> onUpdateNode(node.copy(modelId = model)) }
    )
    Spacer(modifier = Modifier.height(16.dp))
    HorizontalDivider(color = borderPrompt)
    Spacer(modifier = Modifier.height(16.dp))

    val mcpServers = controller.settings.mcpServers
    val globallyEnabledIds = mcpServers.filter { it.enabled }.map { it.id }.toSet()

    // A node overrides the global MCP set when the flag is on or it lists its own ids. A non-empty
    // list counts as an override even with the flag off.
    val hasMcpOverride = node.mcpOverrideEnabled || node.enabledMcpServerIds.isNotEmpty()

    // With an override, MCP is on only if the node lists at least one id. So an override with an
    // empty list is how a node switches MCP off while global servers stay on.
    val mcpEnabled = if (hasMcpOverride) node.enabledMcpServerIds.isNotEmpty()
    else globallyEnabledIds.isNotEmpty()

    // The server ids this node will actually use. Example: global enabled {a, b}, node override
    // [b, c] gives {b}, since c is not enabled globally.
    val effectiveServerIds = if (hasMcpOverride) {
        // Only intersect with globally-enabled servers (remove any that were globally disabled)
        node.enabledMcpServerIds.filter { it in globallyEnabledIds }.toSet()
    } else {
        globallyEnabledIds
    }

    // 1. Forced tool selection
    NodeForcedToolPicker(
        node = node, 
        controller = controller, 
        effectiveMcpIds = effectiveServerIds,
        mcpActive = mcpEnabled,
        onToolSelected = { tool -> 
            onUpdateNode(node.copy(forcedToolName = tool)) 
        }
    )
    Spacer(modifier = Modifier.height(12.dp))

    // 2. Shared History Toggle
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(strings.get("wfProps.sharedHistory"), color = textMain, style = MaterialTheme.typography.bodySmall)
            Text(strings.get("wfProps.sharedHistoryHint"), color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        Switch(
            checked = node.accessSharedHistory,
            onCheckedChange = {
                onUpdateNode(node.copy(accessSharedHistory = it))
            }
        )
    }
    Spacer(modifier = Modifier.height(12.dp))

    var errorExpanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = errorExpanded,
        onExpandedChange = { errorExpanded = it }
    ) {
        // Any value other than STOP is labelled as continue.
        OutlinedTextField(
            value = if (node.onError == WorkflowOnError.STOP) strings.get("wfProps.onErrorStop") else strings.get("wfProps.onErrorContinue"),
            onValueChange = {},
            readOnly = true,
            label = { Text(strings.get("wfProps.onError")) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = errorExpanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true)
        )
        ExposedDropdownMenu(
            expanded = errorExpanded,
            onDismissRequest = { errorExpanded = false }
        ) {
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorStop")) },
                leadingIcon = {
                    if (node.onError == WorkflowOnError.STOP) Icon(Icons.Filled.Check, contentDescription = null, tint = seafoam, modifier = Modifier.size(16.dp))
                },
                onClick = {
                    onUpdateNode(node.copy(onError = WorkflowOnError.STOP))
                    errorExpanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorContinue")) },
                leadingIcon = {
                    if (node.onError == WorkflowOnError.CONTINUE) Icon(Icons.Filled.Check, contentDescription = null, tint = seafoam, modifier = Modifier.size(16.dp))
                },
                onClick = {
                    onUpdateNode(node.copy(onError = WorkflowOnError.CONTINUE))
                    errorExpanded = false
                }
            )
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
    HorizontalDivider(color = borderPrompt)
    Spacer(modifier = Modifier.height(16.dp))

    // MCP Servers section
    Text(strings.get("wfProps.mcpServers"), color = textMain, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
    Spacer(modifier = Modifier.height(6.dp))

    // Top-level MCP enable/disable toggle
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(strings.get("wfProps.mcpEnableNode"), color = textMain, style = MaterialTheme.typography.bodySmall)
        }
        // Enabling clears the override so the node follows the global servers again. Disabling
        // writes an override with an empty list. The switch stays usable while an override exists
        // even if no server is globally enabled, so that override can still be cleared.
        Switch(
            checked = mcpEnabled,
            onCheckedChange = { enabled ->
                if (enabled) {
                    // Enable MCP — start with no per-node override (follow the global servers)
                    onUpdateNode(node.copy(
                        enabledMcpServerIds = emptyList(), 
                        mcpOverrideEnabled = false
                    ))
                } else {
                    // Disable MCP — set explicit override with empty list
                    onUpdateNode(node.copy(
                        enabledMcpServerIds = emptyList(), 
                        mcpOverrideEnabled = true
                    ))
                }
            },
            enabled = globallyEnabledIds.isNotEmpty() || hasMcpOverride
        )
    }

    // Server rows appear only while MCP is on for this node. When it is off, the hint below
    // replaces them, so per-server switches cannot build an override from an empty set.
    if (mcpEnabled) {
        Spacer(modifier = Modifier.height(4.dp))
        mcpServers.forEach { server ->
            val isServerEnabled = server.enabled && server.id in effectiveServerIds
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(server.name, color = textMain, style = MaterialTheme.typography.bodySmall)
                    if (!server.enabled) {
                        Text(strings.get("wfProps.mcpGlobalDisabled"), color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Switch(
                    checked = isServerEnabled,
                    onCheckedChange = { enabled ->
                        val updatedIds = if (enabled) {
                            // Any toggle builds on the effective set, not the raw node list. The
                            // first toggle therefore copies the current global set into an
                            // explicit override. Ids that are no longer globally enabled are
                            // dropped when the list is written back.
                            effectiveServerIds + server.id
                        } else {
                            // Turning off the last server leaves an empty list with the flag set.
                            // That is the same state as the top-level "disable" choice, so MCP
                            // reads as off for this node.
                            effectiveServerIds - server.id
                        }
                        onUpdateNode(node.copy(
                            enabledMcpServerIds = updatedIds.toList(),
                            mcpOverrideEnabled = true
                        ))
                    },
                    enabled = server.enabled
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
        }
        // Reset only appears while an override exists. It restores the same state as enabling from
        // the top-level switch.
        if (hasMcpOverride) {
            Spacer(modifier = Modifier.height(4.dp))
            TextButton(
                onClick = {
                    onUpdateNode(node.copy(
                        enabledMcpServerIds = emptyList(), 
                        mcpOverrideEnabled = false
                    ))
                }
            ) {
                Text(strings.get("wfProps.mcpResetToGlobal"), color = seafoam)
            }
        }
    } else {
        Spacer(modifier = Modifier.height(4.dp))
        Text(strings.get("wfProps.mcpAllDisabledHint"), color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}
