/*
 * Renders the side panel that edits either a workflow's own title and description or the settings
 * of the currently selected node. The panel keeps no copy of the workflow: every edit builds a new
 * node or workflow with `copy` and sends it upward, and WorkflowPropertiesPanel merges a changed
 * node back into the node list before calling onUpdateWorkflow. Only transient UI state, such as
 * which dropdown is open and the current search text, lives in `remember`. The node form decides
 * which sections to show from the node type. The MCP server selection it computes also limits
 * which tools the forced-tool picker offers. The model picker reads the provider's model list from
 * the controller and asks the controller to load it when the list is empty.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.i18n.Strings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.model.WorkflowToolCategory
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/**
 * Chooses what to edit from selectedNodeId. A null id shows the workflow-wide fields. An id that
 * matches a node shows that node's form. An id that matches no node, for example one whose node
 * was just removed, shows only the panel title.
 */
@Composable
fun WorkflowPropertiesPanel(
    workflow: Workflow,
    selectedNodeId: String?,
    controller: ChatController,
    onUpdateWorkflow: (Workflow) -> Unit,
    modifier: Modifier = Modifier
) {
    val s = I18n.strings
    Surface(modifier = modifier, color = bgSurface, border = BorderStroke(1.dp, borderPrompt)) {
        // The column scrolls because a full node form (prompt, provider, model, tools, MCP
        // servers) can be taller than the panel.
        Column(Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(s["wfProps.title"], color = textMain, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(12.dp))
            if (selectedNodeId != null) {
                // The node is looked up on every recomposition, so the form always shows the node
                // as it stands in the current workflow value.
                val node = workflow.nodes.find { it.id == selectedNodeId }
                if (node != null) {
                    // The callback is remembered with both onUpdateWorkflow and workflow as keys,
                    // so it always captures the latest node list. If it kept an older list, it
                    // would write that list back and lose edits made since then. It swaps in the
                    // updated node by id and keeps the order: for nodes [a, b, c] with b changed,
                    // the result is [a, b', c].
                    NodeProperties(workflow, node, controller,
                        onUpdateNode = remember(onUpdateWorkflow, workflow) {
                            { updatedNode: WorkflowNode ->
                                val newNodes = workflow.nodes.map { if (it.id == updatedNode.id) updatedNode else it }
                                onUpdateWorkflow(workflow.copy(nodes = newNodes))
                            }
                        })
                }
            } else {
                // Shown only when no node is selected.
                WorkflowGlobalProperties(workflow, onUpdateWorkflow)
            }
        }
    }
}

// A composable that edits the global title and description fields of a workflow.
@Composable
private fun WorkflowGlobalProperties(
    workflow: Workflow,
    onUpdateWorkflow: (Workflow) -> Unit,
) {
    val strings = I18n.strings

    // Each keystroke sends a full workflow copy upward. The field shows workflow.title, so typed
    // text appears only once the parent passes back the updated workflow.
    OutlinedTextField(
        value = workflow.title,
        onValueChange = { onUpdateWorkflow(workflow.copy(title = it)) },
        label = { Text(strings.get("wfProps.workflowTitle")) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )

    Spacer(modifier = Modifier.height(12.dp))

    // The description field allows multiple lines and shows between two and four, unlike the
    // single-line title.
    OutlinedTextField(
        value = workflow.description,
        onValueChange = { onUpdateWorkflow(workflow.copy(description = it)) },
        label = { Text(strings.get("wfProps.description")) },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 4,
        minLines = 2
    )
}

/**
 * Editable properties of a workflow node: name, prompt, provider, model, forced tool,
 * shared history, error handling and MCP servers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NodeProperties(
    workflow: Workflow,
    node: WorkflowNode,
    controller: ChatController,
    onUpdateNode: (WorkflowNode) -> Unit
) {
    // The title field comes before the type checks, so every node type, including INPUT, START and
    // SUBWORKFLOW, can be renamed.
    val strings = I18n.strings
    OutlinedTextField(
        value = node.title,
        onValueChange = { onUpdateNode(node.copy(title = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.get("wfProps.name")) },
        singleLine = true
    )
    Spacer(modifier = Modifier.height(12.dp))
    // INPUT and START nodes return right after the title and a hint, so none of the prompt,
    // provider, tool or MCP sections are composed for them.
    if (node.type == WorkflowNodeType.INPUT) {
        Text(strings.get("wfProps.inputHint"), color = textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    if (node.type == WorkflowNodeType.START) {
        Text(strings.get("wfProps.startHint"), color = textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    // Sub-workflow nodes get their own form (target workflow and error handling) in place of the
    // prompt-based sections below.
    if (node.type == WorkflowNodeType.SUBWORKFLOW) {
        SubWorkflowProperties(workflow, node, controller, onUpdateNode)
        return
    }
    // The prompt field shows between four and eight lines and writes the whole text into
    // node.prompt on each change.
    OutlinedTextField(
        value = node.prompt,
        onValueChange = { onUpdateNode(node.copy(prompt = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.get("wfProps.promptLabel")) },
        minLines = 4,
        maxLines = 8
    )
    Spacer(modifier = Modifier.height(16.dp))
    // Whether the provider menu is open is local UI state. It is never stored on the node.
    var providerExpanded by remember { mutableStateOf(false) }
    val providers = controller.settings.providers
    // Picks the provider whose name the field shows. It tries the node's own providerId first,
    // then the active provider from settings, then the first configured provider. For example, if
    // the node names a provider that no longer exists, the active provider's name is shown. If no
    // providers exist, the result is null and the field shows the standard-model text.
    val activeProvider = providers.find { it.id == node.providerId }
        ?: providers.find { it.id == controller.settings.activeProviderId }
        ?: providers.firstOrNull()
    ExposedDropdownMenuBox(
        expanded = providerExpanded,
        onExpandedChange = { providerExpanded = it }
    ) {
        // This read-only field only serves as the menu anchor: clicking it toggles
        // providerExpanded through onExpandedChange, and no text input is accepted.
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
        // The first item clears the node's provider override by storing an empty providerId, and
        // its check mark shows whenever providerId is empty. After it comes one item per
        // configured provider, checked when its id equals node.providerId.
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
            // Picking a provider stores only its id on the node and closes the menu. The node's
            // modelId is not changed here.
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
    // The raw node.providerId is passed on, which may be empty. NodeModelPicker itself replaces a
    // blank id with the active provider from settings.
    NodeModelPicker(
        node = node,
        controller = controller,
        activeProviderId = node.providerId,
        onModelSelected = { model -> onUpdateNode(node.copy(modelId = model)) }
    )
    Spacer(modifier = Modifier.height(16.dp))
    HorizontalDivider(color = borderPrompt)
    Spacer(modifier = Modifier.height(16.dp))

    // The code below works out which MCP servers this node uses. A node either follows the global
    // server list or carries its own override list.
    val mcpServers = controller.settings.mcpServers
    // Collects the ids of servers switched on in the global settings. Servers switched off
    // globally can never take effect for a node.
    val globallyEnabledIds = mcpServers.filter { it.enabled }.map { it.id }.toSet()

    // An override counts as present if the flag is set or if the node already lists server ids,
    // even when the flag is false.
    val hasMcpOverride = node.mcpOverrideEnabled || node.enabledMcpServerIds.isNotEmpty()

    // With an override, MCP counts as on for the node only if the node lists at least one id.
    // Without one, it is on if any server is globally enabled.
    val mcpEnabled = if (hasMcpOverride) node.enabledMcpServerIds.isNotEmpty()
    else globallyEnabledIds.isNotEmpty()

    // Example: global servers A (on), B (off) and C (on) give globallyEnabledIds {A, C}. A node
    // without an override gets {A, C}. A node with override [A, B] gets {A}, and mcpEnabled is
    // still true because its list is not empty. This set and mcpEnabled also decide which MCP
    // tools the forced-tool picker offers.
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
        // Weight 1f lets the label column take the leftover width, which pushes the switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(strings.get("wfProps.sharedHistory"), color = textMain, style = MaterialTheme.typography.bodySmall)
            Text(strings.get("wfProps.sharedHistoryHint"), color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        // Writes accessSharedHistory straight onto the node. This setting does not depend on any
        // other field.
        Switch(
            checked = node.accessSharedHistory,
            onCheckedChange = {
                onUpdateNode(node.copy(accessSharedHistory = it))
            }
        )
    }
    Spacer(modifier = Modifier.height(12.dp))

    // The error-handling menu keeps its own expanded flag, separate from the provider menu.
    var errorExpanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = errorExpanded,
        onExpandedChange = { errorExpanded = it }
    ) {
        // Any onError value other than STOP is shown with the Continue text.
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
            // The check mark sits in leadingIcon and only appears beside the option that matches
            // node.onError.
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
        // Switching on clears the override, so the node follows the global servers again.
        // Switching off stores an override with an empty list, which makes mcpEnabled false,
        // because hasMcpOverride is true and the list is empty. The switch is disabled only when
        // no server is globally enabled and the node has no override. In that case it shows off,
        // and nothing can be changed here.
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

    // The server list appears only while MCP is on for the node. Otherwise a single hint line
    // replaces it.
    if (mcpEnabled) {
        Spacer(modifier = Modifier.height(4.dp))
        // Every configured server is listed, including globally disabled ones. Those get a note
        // and a disabled switch, so only globally enabled servers can be toggled.
        mcpServers.forEach { server ->
            val isServerEnabled = server.enabled && server.id in effectiveServerIds
            // A switch shows on only when the server is both globally enabled and in
            // effectiveServerIds.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(server.name, color = textMain, style = MaterialTheme.typography.bodySmall)
                    if (!server.enabled) {
                        Text(strings.get("wfProps.mcpGlobalDisabled"), color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Any toggle turns the node's state into an explicit override. It starts from the
                // effective set, not from the stored list. Example: global {A, C} with no
                // override, then switching off C stores [A] with the flag set. Switching off the
                // last remaining server stores an empty list, which turns mcpEnabled off and hides
                // this list.
                Switch(
                    checked = isServerEnabled,
                    onCheckedChange = { enabled ->
                        val updatedIds = if (enabled) {
                            // Adding to a Set means a server id is never stored twice, even if it
                            // is toggled on again.
                            effectiveServerIds + server.id
                        } else {
                            // Removing an id that is not in the set leaves the set unchanged.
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
        // The reset button appears only while an override exists. It clears both the list and the
        // flag, so the node follows the global settings again.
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
        // Shown whenever MCP is off for the node, whether through an empty override or because no
        // server is globally enabled.
        Text(strings.get("wfProps.mcpAllDisabledHint"), color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

// Lets the user pick the target sub-workflow of a node and its error behaviour.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubWorkflowProperties(
    workflow: Workflow,
    node: WorkflowNode,
    controller: ChatController,
    onUpdateNode: (WorkflowNode) -> Unit
) {
    val strings = I18n.strings
    // Reads the full workflow list from the controller on each recomposition, so newly added
    // workflows appear as targets.
    val allWorkflows = controller.workflows
    // Removes the workflow being edited, so it is never offered as its own direct sub-workflow.
    val otherWorkflows = allWorkflows.filter { it.id != workflow.id }
    // Null when subWorkflowId is unset or names a workflow that is not among the others. The field
    // then shows the choose-workflow prompt.
    val currentTarget = otherWorkflows.find { it.id == node.subWorkflowId }
    
    // Seletor de workflow
    var workflowExpanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = workflowExpanded,
        onExpandedChange = { workflowExpanded = it }
    ) {
        OutlinedTextField(
            value = currentTarget?.title ?: strings["wfProps.chooseWorkflow"],
            onValueChange = {},
            readOnly = true,
            label = { Text(strings["wfProps.targetWorkflow"]) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = workflowExpanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true)
        )
        ExposedDropdownMenu(
            expanded = workflowExpanded, 
            onDismissRequest = { workflowExpanded = false }
        ) {
            // With no other workflows, a single item with the no-other-workflows text is shown.
            // Its click handler does nothing.
            if (otherWorkflows.isEmpty()) {
                DropdownMenuItem(text = { Text(strings["wfProps.noOtherWorkflows"]) }, onClick = {})
            } else {
                // Titles are cut to one line with an ellipsis, so long names do not widen the
                // menu.
                otherWorkflows.forEach { wf ->
                    DropdownMenuItem(
                        text = { 
                            Text(
                                text = wf.title, 
                                overflow = TextOverflow.Ellipsis, 
                                maxLines = 1
                            ) 
                        },
                        onClick = {
                            onUpdateNode(node.copy(subWorkflowId = wf.id))
                            workflowExpanded = false
                        }
                    )
                }
            }
        }
    }
    
    // The hint is always shown under the target picker, whether or not a target is set.
    Spacer(Modifier.height(12.dp))
    Text(
        strings["wfProps.subWorkflowHint"],
        style = MaterialTheme.typography.bodySmall,
        color = textMuted
    )

    // Seção de Tratamento de Erro
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = borderPrompt)
    Spacer(Modifier.height(16.dp))
    
    // This has the same stop-or-continue choice as the main node form, but with separate state and
    // no check marks on the options.
    var errorExpanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = errorExpanded,
        onExpandedChange = { errorExpanded = it }
    ) {
        // As in the main form, any value other than STOP is shown as Continue.
        OutlinedTextField(
            value = if (node.onError == WorkflowOnError.STOP) strings["wfProps.onErrorStop"] else strings["wfProps.onErrorContinue"],
            onValueChange = {}, readOnly = true,
            label = { Text(strings["wfProps.onError"]) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = errorExpanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true)
        )
        ExposedDropdownMenu(
            expanded = errorExpanded, 
            onDismissRequest = { errorExpanded = false }
        ) {
            DropdownMenuItem(
                text = { Text(strings["wfProps.onErrorStop"]) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.STOP)); errorExpanded = false }
            )
            DropdownMenuItem(
                text = { Text(strings["wfProps.onErrorContinue"]) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.CONTINUE)); errorExpanded = false }
            )
        }
    }
}

// Forced-tool picker: a dropdown that lists the workflow tools grouped by MCP server
// and by local, shell and task categories, with a search field that filters them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NodeForcedToolPicker(
    node: WorkflowNode,
    controller: ChatController,
    effectiveMcpIds: Set<String>,
    mcpActive: Boolean,
    onToolSelected: (String?) -> Unit,
) {
    val strings = I18n.strings
    // Reads the full list of tool names from the controller, which is then narrowed to what this
    // node may use.
    val allWorkflowTools = controller.workflowToolNames
    // Recomputed only when the tool list, the effective server set or the MCP flag changes. If MCP
    // is off or no server is effective, only tools for which controller.mcpServerIdOfTool returns
    // null are kept. Otherwise, tools whose server id is in effectiveMcpIds are kept as well.
    // Example: with a local tool and a tool mapped to server S, the effective set {S} keeps both,
    // while turning MCP off keeps only the local tool.
    val toolNames = remember(allWorkflowTools, effectiveMcpIds, mcpActive) {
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
    // The menu's open state and the search text belong to this picker alone. The search text is
    // reset each time the menu opens (see onExpandedChange below).
    var expanded by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Armamos las agrupaciones de tools por categoría para el dropdown
    val groups = remember(toolNames, controller.settings.mcpServers, strings) {
        val list = mutableListOf<ToolPickerGroup>()
        // Tracks tools already placed in a group, so the final catch-all group only holds tools
        // that matched nothing else.
        val assignedTools = mutableSetOf<String>()

        // 1. Servidores MCP
        val mcpServers = controller.settings.mcpServers
        // A tool joins a server's group if the controller maps it to that server's id, or if its
        // name starts with the server name followed by two underscores. A tool that meets this
        // test for two servers appears under both.
        for (server in mcpServers) {
            val tools = toolNames.filter {
                controller.mcpServerIdOfTool(it) == server.id || it.startsWith("${server.name}__")
            }
            // Servers with no matching tools get no group, so the menu never shows an empty server
            // header.
            if (tools.isNotEmpty()) {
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

        // The local, shell and task groups test name prefixes against the whole toolNames list,
        // not only the tools still unassigned.
        if (localTools.isNotEmpty()) {
            assignedTools.addAll(localTools)
            list.add(
                ToolPickerGroup(
                    categoryId = WorkflowToolCategory.LOCAL,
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
                    categoryId = WorkflowToolCategory.SHELL,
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
                    categoryId = WorkflowToolCategory.TASK,
                    headerTitle = strings.get("wfProps.catTask"),
                    categoryLabel = "${strings.get("wfProps.catTask")} (${strings.get("wfProps.allTools")})",
                    tools = taskTools,
                )
            )
        }

        // 5. Otras tools que no caen en los grupos anteriores (por si acaso)
        val otherTools = toolNames.filter { it !in assignedTools }
        // Leftover tools go into a group with null categoryId and null categoryLabel. The content
        // composable shows such a group as a plain header that cannot be selected.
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
        // A blank query, including one made only of spaces, shows every group unchanged.
        if (searchQuery.isBlank()) {
            groups
        } else {
            // A group whose header or category label contains the query is kept with all its
            // tools. Otherwise only tools whose names contain the query are kept, ignoring case,
            // and a group left with none is dropped. Example: with query "git" and tools
            // [shell_git, shell_ls] under a non-matching header, the group keeps only shell_git.
            groups.mapNotNull { group ->
                val labelMatches = group.headerTitle.contains(searchQuery, ignoreCase = true) ||
                        (group.categoryLabel?.contains(searchQuery, ignoreCase = true) == true)
                val matchedTools = if (labelMatches) {
                    group.tools
                } else {
                    group.tools.filter { it.contains(searchQuery, ignoreCase = true) }
                }
                if (labelMatches || matchedTools.isNotEmpty()) {
                    group.copy(tools = matchedTools)
                } else {
                    null
                }
            }
        }
    }
    // Turns the stored forcedToolName into display text. Null becomes an empty string, so the
    // placeholder shows. A value with the MCP prefix shows the server name plus the all-tools
    // text. The local, shell and task category ids show their localized labels. Anything else is
    // shown as the raw tool name.
    val displayValue = remember(node.forcedToolName, strings) {
        val forcedId = node.forcedToolName
        when {
            forcedId == null -> ""
            forcedId.startsWith(WorkflowToolCategory.MCP_PREFIX) -> {
                val serverName = forcedId.removePrefix(WorkflowToolCategory.MCP_PREFIX)
                "$serverName (${strings.get("wfProps.allTools")})"
            }
            forcedId == WorkflowToolCategory.LOCAL -> "${strings.get("wfProps.catLocal")} (${strings.get("wfProps.allTools")})"
            forcedId == WorkflowToolCategory.SHELL -> "${strings.get("wfProps.catShell")} (${strings.get("wfProps.allTools")})"
            forcedId == WorkflowToolCategory.TASK -> "${strings.get("wfProps.catTask")} (${strings.get("wfProps.allTools")})"
            else -> forcedId
        }
    }
    // Opening the menu clears the search, so the full filtered list shows every time. Closing it
    // leaves the query as it is.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            expanded = it
            if (it) searchQuery = ""
        },
    ) {
        // The field is both disabled and read-only, so it cannot be typed into. The menuAnchor
        // call is given enabled = true for the anchor.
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
            // Open state and search text are passed as values with setter lambdas, so the content
            // composable can close the menu and update the query without owning that state.
            NodeForcedToolPickerContent(node, { expanded = it }, searchQuery, { searchQuery = it }, filteredGroups, strings, onToolSelected)
        }
    }
}

// Content of the forced-tool dropdown: a search field followed by a scrollable
// list with a "no forced tool" entry and the tool groups, each group either a
// selectable category row or a plain header, followed by its tools.
@Composable
internal fun ColumnScope.NodeForcedToolPickerContent(
    node: WorkflowNode,
    onForcedToolExpandedChange: (Boolean) -> Unit,
    forcedToolSearchQuery: String,
    onForcedToolSearchQueryChange: (String) -> Unit,
    forcedToolPickerGroups: List<ToolPickerGroup>,
    strings: Strings,
    onToolSelected: (String?) -> Unit
) {
    // This field only reports the query through its callback. The actual filtering is done
    // upstream in filteredGroups, and this composable just renders the groups it receives.
    OutlinedTextField(
        value = forcedToolSearchQuery,
        onValueChange = onForcedToolSearchQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        placeholder = {
            Text(
                strings.get("wfProps.searchTool")
            )
        },
        singleLine = true
    )
    // The list is capped at 280dp and scrolls, so a long tool list cannot grow the dropdown beyond
    // that height. The search field stays outside the scroll area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // This entry is always shown, even while searching. It clears the forced tool by sending
        // null and then closes the menu.
        DropdownMenuItem(
            text = {
                Text(
                    strings.get(
                        "wfProps.noForcedTool"
                    )
                )
            },
            onClick = {
                onToolSelected(
                    null
                )
                onForcedToolExpandedChange(
                    false
                )
            }
        )
        // An empty group list shows a disabled message. This also happens when the search has
        // filtered out every group.
        if (
            forcedToolPickerGroups.isEmpty()
        ) {
            DropdownMenuItem(
                text = {
                    Text(
                        strings.get(
                            "wfProps.noToolsAvailable"
                        )
                    )
                },
                onClick = {},
                enabled = false
            )
        } else {
            // A divider comes before each group, including the first, which separates it from the
            // no-forced-tool entry.
            forcedToolPickerGroups
                .forEach { grp ->
                    HorizontalDivider(
                        modifier =
                            Modifier
                                .padding(
                                    horizontal =
                                        0.dp,
                                    vertical =
                                        4.dp
                                ),
                        color =
                            borderPrompt
                                .copy(
                                    alpha =
                                        0.5f
                                )
                    )
                    // A group is shown as a selectable category row only when it has both a
                    // categoryId and a categoryLabel. Groups built upstream with both set are the
                    // MCP server, local, shell and task groups. The catch-all group falls to the
                    // plain header below.
                    if (
                        grp.categoryId !=
                            null &&
                        grp.categoryLabel !=
                            null
                    ) {
                        // Picking a category stores its categoryId as forcedToolName, so the same
                        // field holds either a single tool name or a category id. displayValue in
                        // the picker turns category ids back into labels.
                        val isSelected =
                            node.forcedToolName ==
                                grp.categoryId
                        // Clicking the category row selects the whole category and closes the
                        // menu. Clicking a tool row below selects that one tool.
                        DropdownMenuItem(
                            text = {
                                Row(
                                    verticalAlignment =
                                        Alignment
                                            .CenterVertically
                                ) {
                                    Icon(
                                        imageVector =
                                            Icons
                                                .Default
                                                .Build,
                                        contentDescription =
                                            null,
                                        modifier =
                                            Modifier
                                                .size(
                                                    16.dp
                                                ),
                                        tint =
                                            if (
                                                isSelected
                                            ) {
                                                // The brighter colour marks the category currently
                                                // stored on the node. The icon and the label use the
                                                // same test.
                                                seafoamBright
                                            } else {
                                                seafoam
                                            }
                                    )
                                    Spacer(
                                        modifier =
                                            Modifier
                                                .width(
                                                    8.dp
                                                )
                                    )
                                    Text(
                                        text =
                                            grp.categoryLabel,
                                        color =
                                            if (
                                                isSelected
                                            ) {
                                                seafoamBright
                                            } else {
                                                seafoam
                                            },
                                        fontWeight =
                                            FontWeight.SemiBold,
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            },
                            onClick = {
                                onToolSelected(
                                    grp.categoryId
                                )
                                onForcedToolExpandedChange(
                                    false
                                )
                            }
                        )
                    } else {
                        // A header with no click handling, used for groups without a selectable
                        // category.
                        Text(
                            text =
                                grp.headerTitle,
                            color =
                                textMuted,
                            style =
                                MaterialTheme
                                    .typography
                                    .labelSmall,
                            fontWeight =
                                FontWeight
                                    .SemiBold,
                            modifier =
                                Modifier
                                    .padding(
                                        horizontal =
                                            12.dp,
                                        vertical =
                                            4.dp
                                    )
                        )
                    }
                    // Tool rows are indented by 16dp under selectable categories and not under
                    // plain headers. A row is highlighted when its name equals the stored
                    // forcedToolName.
                    grp.tools.forEach { n ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    n,
                                    color = if (node.forcedToolName == n) seafoamBright else textMain,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(start = if (grp.categoryId != null) 16.dp else 0.dp)
                                )
                            },
                            onClick = {
                                onToolSelected(
                                    n
                                )
                                onForcedToolExpandedChange(
                                    false
                                )
                            }
                        )
                    }
                }
        }
    }
}

// The node's model picker over the models of its provider (or of the active provider).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NodeModelPicker(node: WorkflowNode, controller: ChatController, activeProviderId: String, onModelSelected: (String) -> Unit) {
    // The state is kept as MutableState objects rather than delegated properties, because the
    // helper composables below read and write them directly.
    val expanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // A blank provider id on the node falls back to the active provider from settings, so a node
    // without an override lists the active provider's models.
    val providerId = activeProviderId.ifBlank { controller.settings.activeProviderId }
    val provider = controller.settings.providers.find { it.id == providerId }
    // Whatever model list the controller holds for this provider. It may be empty until models
    // have been loaded.
    val models = controller.modelsForProvider(providerId)
    // Runs when providerId first appears and again whenever it changes. It asks the controller to
    // load models only if the list was empty at that composition and the provider exists in
    // settings.
    LaunchedEffect(providerId) { if (models.isEmpty()) provider?.let { controller.refreshModelsFor(it) } }
    // Filters by substring, ignoring case. The query is not cleared when the menu opens, so a
    // previous search stays in effect.
    val filteredModels = if (searchQuery.value.isBlank()) models else models.filter { it.contains(searchQuery.value, ignoreCase = true) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // Both the filtered and the full list are passed down, so the menu can tell "nothing
        // loaded" apart from "nothing matches".
        nodeModelPickerMenu(node, expanded, provider, I18n.strings, controller, searchQuery, onModelSelected, filteredModels, models)
    }
}

// Read-only model field that opens a dropdown for choosing the node's model.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.nodeModelPickerMenu(
    node: WorkflowNode, expanded: MutableState<Boolean>, provider: ProviderConfig?,
    strings: Strings, controller: ChatController, searchQuery: MutableState<String>,
    onModelSelected: (String) -> Unit, filteredModels: List<String>, models: List<String>
) {
    // Shows the node's own model if one is set, otherwise the provider's default model, otherwise
    // the standard-model text. The supporting text shows the loading message while
    // controller.modelsLoading is true.
    OutlinedTextField(
        value = node.modelId.ifBlank { provider?.model ?: strings["wfProps.standardModel"] },
        onValueChange = {}, readOnly = true,
        label = { Text(strings["wfProps.model"]) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true),
        supportingText = { if (controller.modelsLoading) Text(strings["wfProps.loadingModels"]) })
    // The menu is opened and closed through the shared expanded state, which the content
    // composable also closes after a pick.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        nodeModelPickerMenuContent(
            searchQuery, strings, onModelSelected, expanded,
            filteredModels, provider, models
        )
    }
}

// The model menu's content: a search field, the standard-model entry and the matching models.
@Composable
private fun ColumnScope.nodeModelPickerMenuContent(
    searchQuery: MutableState<String>, strings: Strings, onModelSelected: (String) -> Unit, expanded: MutableState<Boolean>,
    filteredModels: List<String>, provider: ProviderConfig?, models: List<String>,
) {
    // Writes straight into the shared query state. NodeModelPicker recomputes filteredModels from
    // it on the next recomposition.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        singleLine = true,
        placeholder = { Text(strings.get("wfProps.searchModel")) },
    )
    // The model list is capped at 240dp and scrolls, so the search field above it stays visible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Choosing this entry stores an empty modelId, which means "use the provider's model". The
        // label shows that model, or "n/a" when the provider is unknown.
        DropdownMenuItem(
            text = { Text(strings.format("wfProps.standardModelWithValue", provider?.model ?: "n/a")) },
            onClick = { onModelSelected(""); expanded.value = false }
        )
        // When nothing is listed, a disabled item explains why. It shows the noModelsLoaded text
        // if the provider's list is empty, otherwise the noModelsWithTools text, which covers a
        // search that matched nothing.
        if (filteredModels.isEmpty()) {
            DropdownMenuItem(
                text = { Text(if (models.isEmpty()) strings.get("wfProps.noModelsLoaded") else strings.get("wfProps.noModelsWithTools")) },
                onClick = {},
                enabled = false
            )
        } else {
            // Each model row has a weighted name and a fixed tool icon. Picking a row stores the
            // model name and closes the menu.
            filteredModels.forEach { model ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(model, modifier = Modifier.weight(1f))
                            Icon(
                                Icons.Default.Build, contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = seafoamBright
                            )
                        }
                    },
                    onClick = { onModelSelected(model); expanded.value = false }
                )
            }
        }
    }
}
