package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.textMain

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
        // Scrolling lives inside the padded column, so long property lists scroll within the
        // bordered surface.
        Column(Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(s["wfProps.title"], color = textMain, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(12.dp))
            if (selectedNodeId != null) {
                // A selected id with no matching node, such as one just deleted, renders nothing
                // below the title rather than the global properties.
                val node = workflow.nodes.find { it.id == selectedNodeId }
                if (node != null) {
                    // The update lambda is remembered keyed on both the callback and the workflow,
                    // so it is rebuilt whenever the workflow changes; otherwise it would copy a
                    // stale node list and drop edits made since.
                    NodeProperties(workflow, node, controller,
                        onUpdateNode = remember(onUpdateWorkflow, workflow) {
                            { updatedNode: WorkflowNode ->
                                val newNodes = workflow.nodes.map { if (it.id == updatedNode.id) updatedNode else it }
                                // Replaces only the node whose id matches, keeping list order; if
                                // no id matches, the workflow is passed on with unchanged nodes.
                                onUpdateWorkflow(workflow.copy(nodes = newNodes))
                            }
                        })
                }
            } else {
                WorkflowGlobalProperties(workflow, onUpdateWorkflow)
            }
        }
    }
}
