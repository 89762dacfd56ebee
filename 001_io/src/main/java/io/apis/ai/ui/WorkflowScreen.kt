/*
 * Chooses what the workflow area shows and draws each view. An open run takes precedence over an
 * open workflow, which takes precedence over the list. The list screen puts workflows and runs
 * into one LazyColumn, with keys taken from workflow ids and run ids. The editor works on a local
 * draft keyed to the workflow id: node and edge changes, the canvas and the properties panel all
 * write to that draft. The controller is touched only to save, to go back, and to start a run
 * after the input dialog.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.NodePosition
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.validate
import io.apis.ai.ui.components.WorkflowCanvas
import io.apis.ai.ui.components.WorkflowPropertiesPanel

/**
 * A short alias for WorkflowScreenSingletons, whose members are passed below as button contents,
 * icons and labels.
 */
private val S = WorkflowScreenSingletons

/** A run while one is open, else the editor of the open workflow, else the list. */
@Composable
fun WorkflowScreen(controller: ChatController) {
    // The open workflow is looked up by activeWorkflowId and is null when no workflow has that id.
    val workflow = controller.workflows.firstOrNull { it.id == controller.activeWorkflowId }
    when {
        // A non-null activeWorkflowRunId shows the run screen even when a workflow is open in the
        // editor.
        controller.activeWorkflowRunId != null -> WorkflowRunScreen(controller)
        workflow != null -> WorkflowEditor(controller, workflow)
        else -> WorkflowListScreen(controller)
    }
}

/** The workflows and, under "recent runs", their runs. */
@Composable
internal fun WorkflowListScreen(controller: ChatController) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.strings["sidebar.tabWorkflows"], color = textMain, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Button(onClick = { controller.newWorkflow() }) { Text(I18n.strings["workflow.new"]) }
        }
        val workflows = controller.workflows
        // Runs come from the values of the workflowRuns map, sorted with RunStartedDescending into
        // a new list on each recomposition.
        val runs = controller.workflowRuns.values.sortedWith(RunStartedDescending())
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp)) {
            // Workflow ids and run ids are keys in the same LazyColumn, and a lazy list needs all
            // of its keys to be unique.
            items(workflows.size, WorkflowListKeyOf({ (it as Workflow).id }, workflows),
                WorkflowListContentTypeOf(WorkflowListDefaultContentType, workflows)
            ) { i -> WorkflowListItemContent(workflows, controller)(this, i) }
            // The recent-runs header is added only when there are runs, as an item with no key.
            if (runs.isNotEmpty()) item(content = S.recentRunsHeader)
            // The run keys, content types and rows are all built from the same sorted list, so one
            // index always means the same run.
            items(runs.size, RunListKeyOf({ (it as WorkflowRunState).runId }, runs),
                RunListContentTypeOf(RunListDefaultContentType, runs)
            ) { i -> RunListItemContent(runs, controller)(this, i) }
        }
    }
}

@Composable
private fun ListRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The background comes before the clickable, so the click area matches the rounded surface,
    // and the padding sits inside both.
    Row(
        Modifier.fillMaxWidth().background(bgSurface, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
internal fun WorkflowListItem(workflow: Workflow, onSelect: () -> Unit, onDelete: () -> Unit, onRun: () -> Unit) {
    ListRow(onSelect) {
        Column(Modifier.weight(1f)) {
            Text(workflow.title, color = textMain, style = MaterialTheme.typography.titleSmall)
            if (workflow.description.isNotBlank()) Text(workflow.description, color = textMuted, style = MaterialTheme.typography.bodySmall)
            // The count is the number of nodes in the saved workflow, passed to the
            // "workflow.nodeCount" format string.
            Text(I18n.strings.format("workflow.nodeCount", workflow.nodes.size), color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onClick = onRun, content = S.startIcon)
        IconButton(onClick = onSelect, content = S.editIcon)
        IconButton(onClick = onDelete, content = S.deleteIcon)
    }
}

@Composable
internal fun WorkflowRunHistoryItem(workflowTitle: String, state: WorkflowRunState, onSelect: () -> Unit, onOpen: () -> Unit) {
    ListRow(onSelect) {
        Column(Modifier.weight(1f)) {
            Text(workflowTitle, color = textMain)
            // The status text and the start time are joined with " · " into one muted line.
            Text(statusText(state.status) + " · " + formatRunTimestamp(state.startedAt), color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onClick = onSelect, content = S.openRunIcon)
        IconButton(onClick = onOpen, content = S.openAsChatIcon)
    }
}

/**
 * The open workflow: its canvas and properties, edited as a draft that is saved on demand; the
 * problems that validation finds; and a run that asks for its input first.
 */
@Composable
private fun WorkflowEditor(controller: ChatController, saved: Workflow) {
    val strings = I18n.strings
    // The draft and the selection are keyed on saved.id. A save that gives saved a new value under
    // the same id keeps the current draft, while opening another workflow starts over.
    var draft by remember(saved.id) { mutableStateOf(saved) }
    var selectedNodeId by remember(saved.id) { mutableStateOf<String?>(null) }
    var selectedEdge by remember(saved.id) { mutableStateOf<WorkflowEdge?>(null) }
    // This flag is not keyed, so it only controls whether the run dialog below is shown.
    var askInput by remember { mutableStateOf(false) }
    // updatedAt is copied from saved before the comparison, so a difference only in updatedAt does
    // not count as an unsaved change.
    val dirty = draft.copy(updatedAt = saved.updatedAt) != saved
    // New nodes are laid out in columns of four. With 5 nodes already present, n is 5, so x is 40
    // + 220 × 1 = 260 and y is 40 + 90 × 1 = 130, and the label ends in " 6". The new node becomes
    // the selected one.
    val addNode = { type: WorkflowNodeType, label: String ->
        val n = draft.nodes.size
        val node = WorkflowNode("node-${System.nanoTime()}", type, "$label ${n + 1}", position = NodePosition(40f + 220f * (n / 4), 40f + 90f * (n % 4)))
        draft = draft.copy(nodes = draft.nodes + node)
        selectedNodeId = node.id
    }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = { controller.setActiveWorkflow(null) }, content = S.backIcon)
            Text(draft.title, color = textMain, style = MaterialTheme.typography.titleMedium)
            if (dirty) S.unsavedChangesIndicator() else S.savedChangesIndicator()
            Spacer(Modifier.weight(1f))
            // Saving hands the draft to the controller and does not reset anything here.
            Button(onClick = { controller.saveWorkflow(draft) }, content = S.saveButtonContent)
            // Run only opens the input dialog. The run itself starts from the dialog's confirm
            // button.
            Button(onClick = { askInput = true }, content = S.runButtonContent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { addNode(WorkflowNodeType.AGENT, strings["workflowEditor.addAgent"]) }, content = S.addAgentButtonContent)
            OutlinedButton(onClick = { addNode(WorkflowNodeType.START, strings["workflowEditor.addStart"]) }, content = S.addStartButtonContent)
            OutlinedButton(onClick = { addNode(WorkflowNodeType.INPUT, strings["workflowEditor.addInput"]) }, content = S.addInputButtonContent)
            OutlinedButton(onClick = { addNode(WorkflowNodeType.SUBWORKFLOW, strings["workflowEditor.addSubWorkflow"]) }, content = S.addSubWorkflowButtonContent)
            // A selected node takes precedence over a selected edge. After a deletion both
            // selections are cleared, and the button is disabled while nothing is selected.
            OutlinedButton(
                onClick = {
                    val nodeId = selectedNodeId
                    draft = if (nodeId != null) {
                        // Deleting a node also drops every edge that starts or ends at it, so no
                        // edge is left pointing at a missing node.
                        draft.copy(nodes = draft.nodes.filter { it.id != nodeId }, edges = draft.edges.filter { it.fromId != nodeId && it.toId != nodeId })
                    } else {
                        // Only the selected edge is removed, matched by equality. With no edge
                        // selected the set is empty and the edges stay the same.
                        draft.copy(edges = draft.edges - listOfNotNull(selectedEdge).toSet())
                    }
                    selectedNodeId = null
                    selectedEdge = null
                },
                enabled = selectedNodeId != null || selectedEdge != null,
                content = S.deleteButtonContent,
            )
            // Reset puts the saved workflow back as the draft and clears the selection. It is
            // enabled only while dirty is true.
            TextButton(onClick = { draft = saved; selectedNodeId = null; selectedEdge = null }, enabled = dirty, content = S.resetButtonContent)
        }
        // The draft is validated on every recomposition. The lambda tells validate whether an id
        // belongs to one of the controller's workflows, and each error is shown as a line of text.
        val problems = draft.validate { id -> controller.workflows.any { it.id == id } }.errors
        problems.forEach { Text(it, color = currentThemeColors().error, style = MaterialTheme.typography.labelSmall) }
        Row(Modifier.weight(1f)) {
            // Selecting a node clears the selected edge and selecting an edge clears the selected
            // node, so at most one of them is set at a time.
            WorkflowCanvas(
                workflow = draft,
                selectedNodeId = selectedNodeId,
                selectedEdge = selectedEdge,
                onSelectNode = { selectedNodeId = it; if (it != null) selectedEdge = null },
                onSelectEdge = { selectedEdge = it; if (it != null) selectedNodeId = null },
                onUpdateWorkflow = { draft = it },
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
            // The properties panel shows the node from selectedNodeId and writes its edits into
            // the same draft as the canvas.
            WorkflowPropertiesPanel(draft, selectedNodeId, controller, { draft = it }, Modifier.width(340.dp).fillMaxSize())
        }
    }
    // The input state is remembered inside this block, so it leaves composition when the dialog
    // closes and starts empty the next time it opens.
    if (askInput) {
        var input by remember { mutableStateOf("") }
        // Confirm hides the dialog and then starts the run with saved.id and the typed input. Only
        // the id and the input are passed, not the draft.
        AlertDialog(
            onDismissRequest = { askInput = false },
            title = { Text(strings["workflowEditor.run"]) },
            text = { OutlinedTextField(input, { input = it }, label = S.inputLabel, modifier = Modifier.fillMaxWidth()) },
            confirmButton = { Button(onClick = { askInput = false; controller.startWorkflow(saved.id, input) }, content = S.runConfirmButtonContent) },
            dismissButton = { TextButton(onClick = { askInput = false }, content = S.cancelButtonContent) },
        )
    }
}
