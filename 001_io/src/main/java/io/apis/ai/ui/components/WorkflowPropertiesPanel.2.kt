package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow

// A composable that edits the global title and description fields of a workflow.
@Composable
internal fun WorkflowGlobalProperties(
    workflow: Workflow,
    onUpdateWorkflow: (Workflow) -> Unit,
) {
    val strings = I18n.strings

    // The field holds no local state: each keystroke sends a copy of workflow with only title
    // replaced, and the text shown changes only once the caller passes the updated workflow back
    // in.
    OutlinedTextField(
        value = workflow.title,
        onValueChange = { onUpdateWorkflow(workflow.copy(title = it)) },
        label = { Text(strings.get("wfProps.workflowTitle")) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )

    Spacer(modifier = Modifier.height(12.dp))

    // Grows from two to four visible lines; text beyond four lines scrolls inside the field rather
    // than being cut off.
    OutlinedTextField(
        value = workflow.description,
        onValueChange = { onUpdateWorkflow(workflow.copy(description = it)) },
        label = { Text(strings.get("wfProps.description")) },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 4,
        minLines = 2
    )
}
