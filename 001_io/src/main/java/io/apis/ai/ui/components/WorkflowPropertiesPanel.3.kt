package io.apis.ai.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.textMuted

// Lets the user pick the target sub-workflow of a node and its error behaviour.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubWorkflowProperties(
    workflow: Workflow,
    node: WorkflowNode,
    controller: ChatController,
    onUpdateNode: (WorkflowNode) -> Unit
) {
    val strings = I18n.strings
    val allWorkflows = controller.workflows
    // The workflow being edited is left out, so a node can never be pointed at its own workflow
    // from this menu.
    val otherWorkflows = allWorkflows.filter { it.id != workflow.id }
    // A stored subWorkflowId that is missing or points at this same workflow matches nothing in
    // otherWorkflows, so the field falls back to the "choose workflow" prompt.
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
            if (otherWorkflows.isEmpty()) {
                // The empty onClick keeps this placeholder row visible without changing the node
                // or closing the menu.
                DropdownMenuItem(text = { Text(strings["wfProps.noOtherWorkflows"]) }, onClick = {})
            } else {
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
    
    // This has its own expanded flag, separate from the workflow menu, so opening one menu leaves
    // the other's state alone.
    var errorExpanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = errorExpanded,
        onExpandedChange = { errorExpanded = it }
    ) {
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
