/*
 * Renders the live view of the workflow run that the controller marks as active. The view has a
 * header with title, status and actions, a message pane for the run's conversation on the left,
 * and a per-step status panel on the right. WorkflowRunScreen reads the active run id, looks up
 * the run state and its workflow on the controller, and reloads the conversation from
 * ConversationStore whenever the run's progress changes. The message pane filters messages by the
 * selected step tab, hides tool messages and may append live-thinking text. The status panel maps
 * each node's state through WorkflowStepStatusItem, and statusText and statusLabel turn a run
 * status into localized text for both parts.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.MessageRole
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.ConversationStore
import io.apis.ai.ui.components.LiveThinking

/**
 * Zweispaltige Workflow-Ausführungsansicht.
 *
 * Linke Spalte: Nachrichtenfenster mit Tab-Navigation (Total + je Schritt) und der
 * gesamten Workflow-Konversation (gefiltert nach Tab).
 *
 * Rechte Spalte: Status-Panel mit allen Schritten und deren Status.
 *
 * Header: Workflow-Titel + Status + "Als Konversation öffnen".
 *
 * Steuerung über [ChatController.activeWorkflowRunId]; null = Screen aus.
 */
@Composable
fun WorkflowRunScreen(controller: ChatController) {
    // With no active run id the composable emits nothing, so setting the id to null is what closes
    // the screen; a run id with no entry in workflowRuns is treated the same way.
    val runId = controller.activeWorkflowRunId ?: return
    val run = controller.workflowRuns[runId] ?: return
    // If no workflow matches run.workflowId this is null: the header falls back to the generic
    // title, only the Total tab is offered and the status panel is left out.
    val workflow = controller.workflows.firstOrNull { it.id == run.workflowId }

    // Laufende Konversation laden — bei jeder Fortschrittsänderung neu laden
    val conv = remember(run.conversationId, run.progress) {
        // Keyed on conversationId and progress, so the store is read again each time the run
        // advances rather than on every recomposition; a null conversationId yields null and the
        // loading text below.
        run.conversationId?.let { ConversationStore.load(it) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // ── Header ──
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back clears the active run, so the early return at the top hides this screen on the
            // next composition.
            IconButton(onClick = { controller.setActiveWorkflowRun(null) }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Zurück", tint = textMuted)
            }
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = workflow?.title ?: I18n.strings["workflowRun.title"],
                    color = textMain,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The status line uses statusText, the same wording as the step rows use for a
                // given status.
                Text(
                    text = statusText(run.status),
                    color = when (run.status) {
                        // Running and done share the accent color, and only errors get the theme
                        // error color; pending and cancelled fall through to the muted color.
                        WorkflowRunStatus.RUNNING -> seafoam
                        WorkflowRunStatus.DONE -> seafoam
                        WorkflowRunStatus.ERROR -> MaterialTheme.colorScheme.error
                        else -> textMuted
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Abbrechen (nur wenn Status RUNNING)
            if (run.status == WorkflowRunStatus.RUNNING) {
                // Offered only while the run is RUNNING, and it cancels the run id captured at the
                // top of this composition.
                IconButton(onClick = { controller.cancelWorkflowRun(runId) }) {
                    Icon(Icons.Filled.Close, contentDescription = I18n.strings["workflowRun.cancel"], tint = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Always shown whatever the status, so a finished, failed or still running run can be
            // opened as a conversation.
            IconButton(onClick = { controller.openWorkflowRunAsConversation(runId) }) {
                Icon(Icons.Filled.OpenInNew, contentDescription = I18n.strings["workflowRun.asConversation"], tint = seafoam)
            }
        }

        HorizontalDivider(color = borderPrompt)

        // ── Main Content: Two-Column Layout ──
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // ── Linke Spalte: Nachrichtenfenster ──
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // The tab selection below is remembered inside this branch, so it starts again at
                // Total (null) whenever the branch leaves composition, for example while the
                // conversation is null.
                if (conv != null) {
                    // Tab-Auswahl
                    var selectedTab by remember { mutableStateOf<String?>(null) }
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The Total tab stands for selectedTab == null, which shows every message
                        // regardless of node.
                        WorkflowTab(
                            label = I18n.strings["workflowRun.tabTotal"],
                            selected = selectedTab == null,
                            onClick = { selectedTab = null }
                        )
                        // Input and start nodes get no tab, though the status panel still lists
                        // them. Each tab stores its node id, which is then matched against each
                        // message's workflowNodeId.
                        workflow?.nodes
                            ?.filter { it.type != WorkflowNodeType.INPUT &&
                                    it.type != WorkflowNodeType.START }
                            ?.forEach { node ->
                                WorkflowTab(
                                    label = node.title,
                                    selected = selectedTab == node.id,
                                    onClick = { selectedTab = node.id }
                                )
                            }
                    }

                    // Gefilterte Nachrichten
                    val msgs = if (selectedTab == null) {
                        // Total keeps every message; tool messages are still removed in the next
                        // step.
                        conv.messages
                    } else {
                        // Messages whose workflowNodeId is null never equal a selected id, so they
                        // appear only under Total.
                        conv.messages.filter { it.workflowNodeId == selectedTab }
                    }
                    // Tool-Ergebnisse ausblenden
                    val visibleMsgs = msgs.filter { it.role != MessageRole.TOOL }

                    // Live-Thinking ausblenden wenn ein Tab aktiv ist, der nicht der Current-Node ist
                    val showLiveThinking = run.status == WorkflowRunStatus.RUNNING &&
                            run.liveThinking.isNotBlank() &&
                            (selectedTab == null || selectedTab == run.currentNodeId)

                    // Kept across recompositions so the scroll position survives message reloads
                    // and tab changes.
                    val listState = rememberLazyListState()

                    // Auto-Scroll ans Ende bei neuen Nachrichten / Live-Thinking
                    val totalItems = visibleMsgs.size + if (showLiveThinking) 1 else 0
                    // derivedStateOf notifies readers only when the result changes, not on every
                    // layout pass. The result is true when the last visible index reaches the last
                    // item, for example index 9 of 10 items.
                    val isNearBottom by remember {
                        derivedStateOf {
                            val info = listState.layoutInfo
                            // With nothing laid out the index defaults to 0. On an empty list the
                            // check becomes 0 >= -1, which counts as near the bottom.
                            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                            lastVisible >= info.totalItemsCount - 1
                        }
                    }
                    // Restarts whenever the item count, the live-thinking length or the progress
                    // changes. It scrolls only when the flag read at that moment says the view was
                    // at the bottom, so reading older messages is not interrupted. Example: 5
                    // visible messages plus live thinking give totalItems 6, and target index 5 is
                    // the live-thinking item.
                    LaunchedEffect(totalItems, run.liveThinking.length, run.progress) {
                        if (totalItems > 0 && isNearBottom) {
                            listState.animateScrollToItem(totalItems - 1)
                        }
                    }

                    // weight(1f) gives the list whatever height remains under the tab row.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        // Message ids are the item keys, so they must be unique within
                        // visibleMsgs, because LazyColumn rejects duplicate keys.
                        items(visibleMsgs, key = { it.id }) { msg ->
                            renderVisibleMessage(msg)
                        }
                        // Live-Nachdenken wenn Workflow läuft (Node-Filter beachten)
                        if (showLiveThinking) {
                            // This fixed key keeps the live item apart from message items, and no
                            // message id may equal it.
                            item(key = "live-thinking") {
                                LiveThinking(run.liveThinking)
                                Spacer(Modifier.size(14.dp))
                            }
                        }
                    }
                } else {
                    // Shown while conv is null, either because the run has no conversationId or
                    // because loading returned null.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "Conversation wird geladen…",
                            color = textMuted
                        )
                    }
                }
            }

            // ── Rechte Spalte: Status-Panel ──
            if (workflow != null) {
                // The panel is a fixed 280 dp wide, and the left column's weight takes the rest of
                // the row.
                WorkflowRunStatusPanel(
                    workflow = workflow,
                    runState = run,
                    modifier = Modifier
                        .width(280.dp)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Draws one selectable filter label. The selected tab gets a tinted fill, a stronger border,
 * accent text and semibold weight, and long titles are cut to one line with an ellipsis.
 */
@Composable
private fun WorkflowTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) seafoam.copy(alpha = 0.15f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) seafoam.copy(alpha = 0.5f) else borderPrompt)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) seafoam else textMuted,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Lists every node of the workflow in its own order, including input and start nodes, then appends
 * the run's error message if one is set.
 */
@Composable
private fun WorkflowRunStatusPanel(
    workflow: Workflow,
    runState: WorkflowRunState,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        color = bgMain,
        border = BorderStroke(1.dp, borderPrompt)
    ) {
        // verticalScroll lets a long node list scroll inside the panel's fixed height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                text = "Schritte",
                style = MaterialTheme.typography.titleSmall,
                color = textMain,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(12.dp))

            // Each row reads its state by node id from runState.nodeStates.
            workflow.nodes.forEach { node ->
                val nodeState = runState.nodeStates[node.id]
                // A node with no entry in nodeStates yet is shown as pending.
                val status = nodeState?.status ?: WorkflowRunStatus.PENDING
                // isCurrent only changes the row border; the icon and colors come from the status
                // alone.
                WorkflowStepStatusItem(
                    node = node,
                    status = status,
                    isCurrent = runState.currentNodeId == node.id
                )
                // Gap between rows; it is also added after the last row, before any error box.
                Spacer(Modifier.height(6.dp))
            }

            // Fehler-Anzeige
            runState.errorMessage?.let { err ->
                Spacer(Modifier.height(12.dp))
                // Drawn below the steps whenever errorMessage is non-null, as error-colored text
                // on a faint error tint.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f)
                ) {
                    Text(
                        text = err,
                        modifier = Modifier.padding(10.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun WorkflowStepStatusItem(
    node: WorkflowNode,
    status: WorkflowRunStatus,
    isCurrent: Boolean
) {
    // Picks the icon, text color and background for each status. CANCELLED falls into the else
    // branch together with PENDING, so both show an empty circle on a transparent background.
    val (icon, color, bg) = when (status) {
        WorkflowRunStatus.RUNNING -> Triple(
            Icons.Filled.Refresh,
            seafoam,
            seafoam.copy(alpha = 0.15f)
        )
        WorkflowRunStatus.DONE -> Triple(
            Icons.Filled.CheckCircle,
            seafoam,
            seafoam.copy(alpha = 0.10f)
        )
        WorkflowRunStatus.ERROR -> Triple(
            Icons.Filled.Close,
            MaterialTheme.colorScheme.error,
            MaterialTheme.colorScheme.error.copy(alpha = 0.1f)
        )
        else -> Triple(
            Icons.Filled.RadioButtonUnchecked,
            textMuted,
            Color.Transparent
        )
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = bg,
        border = BorderStroke(1.dp, if (isCurrent) seafoam.copy(alpha = 0.5f) else borderPrompt)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A running step shows a spinner instead of the Refresh icon chosen above, so that
            // icon is not drawn; its color is still used for the label.
            if (status == WorkflowRunStatus.RUNNING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = seafoam,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = color
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = node.title,
                    color = textMain,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                // The label uses the color chosen above, so errors read in the error color and
                // pending or cancelled steps in the muted color.
                Text(
                    text = statusLabel(status),
                    color = color,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// ─── Status-Text Hilfsfunktionen ───

internal fun statusText(status: WorkflowRunStatus): String = when (status) {
    // The when has no else branch, so a new WorkflowRunStatus value will not compile until it gets
    // a string here. The function is internal so other code in the module can reuse the header
    // wording.
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}

/**
 * Gives the same mapping as statusText, but is private to this file and used only by the step
 * rows.
 */
private fun statusLabel(status: WorkflowRunStatus): String = when (status) {
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}
