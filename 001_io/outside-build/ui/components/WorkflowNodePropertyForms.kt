/*
 * Builds the editing forms for two kinds of workflow node: one that runs a prompt, and one that
 * points at another workflow YAML file. Neither form keeps its own copy of the node. Every field
 * reads straight from the node passed in. Every edit builds a changed copy with node.copy and
 * hands it to onUpdateNode, so a field shows the new value only after the caller recomposes with
 * that copy. Remembered local state holds only the dropdown open flags, the directory lookups and
 * the list of workflow files.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.Strings
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowOnError

/**
 * Form for a prompt node. It covers prompt file, input file, inline prompt, provider, model,
 * temperature, token limit and error policy, plus a delete button. Each lambda copies from the
 * node captured in the current composition, so two edits made before the caller recomposes would
 * each start from the same old node.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NodeProperties(
    node: WorkflowNode,
    strings: Strings,
    onUpdateNode: (WorkflowNode) -> Unit,
    onDelete: () -> Unit
) {
    // remember resolves these directories once and keeps them while this composable stays in
    // composition, so later changes in DataSettings are not seen until it leaves and re-enters.
    val promptsDir = remember { DataSettings.promptsDir() }
    val editorDir = remember { DataSettings.editorDir() }
    // Used as the starting directory for the input file, with the prompts and editor directories
    // passed as extra bases. The prompt file field uses the prompts directory instead and accepts
    // only names ending in .md.
    val contextsDir = remember { DataSettings.contextsDir() }

    // Shows the node id as a heading. The id cannot be edited in this form.
    Text(node.id, fontSize = FontSizes.labelSmall, fontWeight = FontWeight.Medium)

    // Prompt file
    FileFieldWithBrowse(
        label = strings.get("wfProps.promptFile"),
        value = node.promptFile ?: "",
        projectDir = promptsDir,
        fileFilter = { it.name.endsWith(".md") },
        extraBaseDirs = listOf(editorDir),
        onSelected = { onUpdateNode(node.copy(promptFile = it.ifEmpty { null })) }
    )

    // Input file
    FileFieldWithBrowse(
        label = strings.get("wfProps.inputFile"),
        value = node.file ?: "",
        projectDir = contextsDir,
        extraBaseDirs = listOf(promptsDir, editorDir),
        onSelected = { onUpdateNode(node.copy(file = it.ifEmpty { null })) }
    )

    // Prompt text
    OutlinedTextField(
        value = node.prompt ?: "",
        onValueChange = { onUpdateNode(node.copy(prompt = it.ifEmpty { null })) },
        label = { Text(strings.get("wfProps.prompt"), fontSize = FontSizes.bodyDefault) },
        textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
        minLines = 2, maxLines = 5,
        modifier = Modifier.fillMaxWidth()
    )

    // Provider + Model side by side
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // Remembered inside the Row, this flag only controls whether the provider preset menu is
        // open. It is never written to the node.
        var providerExpanded by remember { mutableStateOf(false) }
        // The provider field is editable, so the user can type any provider name or pick one of
        // the presets from the menu.
        ExposedDropdownMenuBox(
            expanded = providerExpanded,
            onExpandedChange = { providerExpanded = it },
            modifier = Modifier.weight(1f)
        ) {
            // Typed text replaces the provider as it is. Clearing the field stores null, not an
            // empty string.
            OutlinedTextField(
                value = node.provider ?: "",
                onValueChange = { onUpdateNode(node.copy(provider = it.ifEmpty { null })) },
                label = { Text(strings.get("wfProps.provider"), fontSize = FontSizes.bodyDefault) },
                textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
                singleLine = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(providerExpanded) },
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable, true).fillMaxWidth()
            )
            ExposedDropdownMenu(
                expanded = providerExpanded,
                onDismissRequest = { providerExpanded = false }
            ) {
                // Choosing a preset writes that exact name and closes the menu in the same click.
                for (name in AppSettings.providerPresets) {
                    DropdownMenuItem(
                        text = { Text(name, fontSize = FontSizes.bodyDefault) },
                        onClick = { onUpdateNode(node.copy(provider = name)); providerExpanded = false },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // The model has no preset list. Free text is stored, and empty text becomes null.
        OutlinedTextField(
            value = node.model ?: "",
            onValueChange = { onUpdateNode(node.copy(model = it.ifEmpty { null })) },
            label = { Text(strings.get("wfProps.model"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
    }

    // Temperature + maxTokens side by side
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = node.temperature?.toString() ?: "",
            onValueChange = { onUpdateNode(node.copy(temperature = it.toDoubleOrNull())) },
            label = { Text(strings.get("wfProps.temperature"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        // The text goes through toIntOrNull. "2048" stores 2048, while "20.5", "" or a number
        // outside the Int range stores null and the field renders empty.
        OutlinedTextField(
            value = node.maxTokens?.toString() ?: "",
            onValueChange = { onUpdateNode(node.copy(maxTokens = it.toIntOrNull())) },
            label = { Text(strings.get("wfProps.maxTokens"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
    }

    // onError
    var errorExpanded by remember { mutableStateOf(false) }
    // Error policy dropdown. The anchor is not editable, so the value can change only through the
    // two menu items.
    ExposedDropdownMenuBox(expanded = errorExpanded, onExpandedChange = { errorExpanded = it }) {
        // A null onError is displayed as "STOP". That is display only: nothing is written to the
        // node until an item is picked.
        OutlinedTextField(
            value = node.onError?.name ?: "STOP",
            onValueChange = {},
            label = { Text(strings.get("wfProps.onError"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(errorExpanded) },
            singleLine = true,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true).fillMaxWidth()
        )
        ExposedDropdownMenu(
            expanded = errorExpanded,
            onDismissRequest = { errorExpanded = false }
        ) {
            // Each item writes its policy and closes the menu. STOP and CONTINUE are the only
            // choices offered.
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorStop")) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.STOP)); errorExpanded = false }
            )
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorContinue")) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.CONTINUE)); errorExpanded = false }
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // Calls onDelete directly, with no confirmation step in this form.
    Button(
        onClick = onDelete,
        colors = ButtonDefaults.buttonColors(contentColor = Color(0xFFCC0000)),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The icon has no content description because the text beside it labels the button.
        Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(strings.get("wfProps.delete"), fontSize = FontSizes.bodyDefault)
    }
}

/**
 * Form for a node that runs another workflow. It covers the workflow file, input file and error
 * policy, plus a delete button, and updates the node the same way as the prompt node form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubWorkflowProperties(
    node: WorkflowNode,
    strings: Strings,
    onUpdateNode: (WorkflowNode) -> Unit,
    onDelete: () -> Unit
) {
    // Remembered once, as in the prompt node form. Here the input file starts in the prompts
    // directory, with the editor directory as the only extra base.
    val promptsDir = remember { DataSettings.promptsDir() }
    val editorDir = remember { DataSettings.editorDir() }

    Text(node.id, fontSize = FontSizes.labelSmall, fontWeight = FontWeight.Medium)

    // Workflow YAML file dropdown — lists *.yaml/*.yml files in workflowsDir other than currentRel
    fun refreshWorkflowFiles(): List<String> {
        // Not remembered, so each refresh reads the current workflows directory again.
        val dir = DataSettings.workflowsDir()
        // A null from listFiles becomes an empty list. Only regular files ending in .yaml or .yml
        // are kept, and a name equal to currentRel is left out. For files b.yml, a.yaml and
        // notes.txt with currentRel "b.yml", the result is ["a.yaml"].
        return dir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".yaml") || it.name.endsWith(".yml")) && it.name != currentRel }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()
    }
    // The directory is scanned on first composition only. After that the list changes only when
    // the Refresh row is clicked.
    var wfFiles by remember { mutableStateOf<List<String>>(refreshWorkflowFiles()) }
    var workflowExpanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = workflowExpanded,
        onExpandedChange = { workflowExpanded = it }
    ) {
        // The field is editable, and text is stored as typed. Unlike most fields here, clearing it
        // stores an empty string rather than null. The trailing icon carries its own non-editable
        // menu anchor and toggles the menu on click.
        TextField(
            value = node.workflowFile ?: "",
            onValueChange = { onUpdateNode(node.copy(workflowFile = it)) },
            label = { Text(strings.get("wfProps.subWorkflowFile"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = workflowExpanded,
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                        .clickable { workflowExpanded = !workflowExpanded }
                )
            },
            singleLine = true,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable, true).fillMaxWidth(),
        )
        // The menu holds one Refresh row followed by one item per workflow file found.
        ExposedDropdownMenu(
            expanded = workflowExpanded,
            onDismissRequest = { workflowExpanded = false }
        ) {
            // Refresh row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
                    .clickable { wfFiles = refreshWorkflowFiles() }
            ) {
                // Clicking the Refresh row rescans the directory without touching
                // workflowExpanded, so the menu stays open and shows the new list.
                Icon(Icons.Default.Refresh, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(4.dp))
                Text("Refresh", fontSize = FontSizes.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
            // Picking a file stores its bare file name, not a path, and closes the menu.
            for (name in wfFiles) {
                DropdownMenuItem(
                    text = { Text(name, fontSize = FontSizes.bodyDefault) },
                    onClick = { onUpdateNode(node.copy(workflowFile = name)); workflowExpanded = false },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
    }

    // Input file
    FileFieldWithBrowse(
        label = strings.get("wfProps.inputFile"),
        value = node.input ?: "",
        projectDir = promptsDir,
        extraBaseDirs = listOf(editorDir),
        onSelected = { onUpdateNode(node.copy(input = it.ifEmpty { null })) }
    )

    // onError dropdown
    var errorExpanded by remember { mutableStateOf(false) }
    // Same read-only error policy dropdown as in the prompt node form, with a null policy shown as
    // "STOP".
    ExposedDropdownMenuBox(
        expanded = errorExpanded,
        onExpandedChange = { errorExpanded = it }
    ) {
        TextField(
            value = node.onError?.name ?: "STOP",
            onValueChange = {},
            readOnly = true,
            label = { Text(strings.get("wfProps.onError"), fontSize = FontSizes.bodyDefault) },
            textStyle = TextStyle(fontSize = FontSizes.bodyDefault),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(errorExpanded) },
            singleLine = true,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true).fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = errorExpanded,
            onDismissRequest = { errorExpanded = false }
        ) {
            // Picking either item writes the policy and closes the menu. No other policy can be
            // chosen here.
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorStop")) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.STOP)); errorExpanded = false }
            )
            DropdownMenuItem(
                text = { Text(strings.get("wfProps.onErrorContinue")) },
                onClick = { onUpdateNode(node.copy(onError = WorkflowOnError.CONTINUE)); errorExpanded = false }
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // Calls onDelete directly, with no confirmation step, as in the prompt node form.
    Button(
        onClick = onDelete,
        colors = ButtonDefaults.buttonColors(contentColor = Color(0xFFCC0000)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(strings.get("wfProps.delete"), fontSize = FontSizes.bodyDefault)
    }
}
