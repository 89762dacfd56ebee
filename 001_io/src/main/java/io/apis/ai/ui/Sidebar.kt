/*
 * Draws the left sidebar: a CHAT/WORKFLOWS tab row, buttons for a new chat, a new workflow and
 * settings, and one lazy list whose content depends on the tab. CHAT lists the chat conversations.
 * WORKFLOWS lists the workflows, then the runs, then the run conversations, with a header before
 * each of the last two groups when it is not empty. The row composables all draw through
 * SidebarRow, RowTitle and RowAction. The conversation and run-history rows keep a local editing
 * flag and a draft title for inline renaming.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Conversation
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunState
import java.text.SimpleDateFormat
import java.util.Date

/** Conversations (CHAT) or workflows, their runs and run conversations (WORKFLOWS). */
@Composable
internal fun Sidebar(
    controller: ChatController,
    selectedTab: SidebarTab,
    onTabSelected: (SidebarTab) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val strings = I18n.strings
    // The sidebar is a fixed 270dp wide and fills the height. Only the list below takes the
    // remaining space, through weight.
    Column(Modifier.width(270.dp).fillMaxHeight().background(bgSurface).padding(8.dp)) {
        TabRow(selectedTabIndex = selectedTab.ordinal, containerColor = bgSurface) {
            SidebarTab.entries.forEach { tab ->
                Tab(selected = tab == selectedTab, onClick = { onTabSelected(tab) }, text = { Text(tab.label) },
                    icon = { Icon(tab.icon, null, Modifier.size(18.dp)) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Creating a chat also switches the tab to CHAT, and creating a workflow switches to
            // WORKFLOWS, so the new entry's list is the one shown.
            TextButton(onClick = { controller.newConversation(); onTabSelected(SidebarTab.CHAT) }) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp)); Text(strings["sidebar.newChat"])
            }
            TextButton(onClick = { controller.newWorkflow(); onTabSelected(SidebarTab.WORKFLOWS) }) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp)); Text(strings["sidebar.newWorkflow"])
            }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, strings["sidebar.settings"], tint = textMuted) }
        }
        // On the WORKFLOWS tab, workflows, runs and history all share this one LazyColumn. A lazy
        // list needs every key to be unique across all of its items.
        LazyColumn(Modifier.weight(1f)) {
            if (selectedTab == SidebarTab.CHAT) {
                // A sorted copy is made on each recomposition, and the same list is used for the
                // keys and for the item content, so index i points to the same entry in both.
                val chats = controller.chatConversations.sortedWith(ConversationUpdatedDescending())
                sidebarItems(chats, { (it as Conversation).id }) { i -> SidebarConversationItem(chats, controller)(this, i) }
            } else {
                val workflows = controller.workflows
                sidebarItems(workflows, { (it as Workflow).id }) { i -> SidebarItemContent(workflows, controller)(this, i) }
                // The runs are read from the values of the controller's workflowRuns map and
                // sorted with RunStartedDescending.
                val runs = controller.workflowRuns.values.sortedWith(RunStartedDescending())
                // The header is an extra item with no key and appears only when there is at least
                // one run.
                if (runs.isNotEmpty()) item { SectionHeader(strings["workflow.recentRuns"]) }
                sidebarItems(runs, { (it as WorkflowRunState).runId }) { i ->
                    SidebarRunItemContent(runs, controller, strings, onTabSelected)(this, i)
                }
                val history = controller.workflowConversations.sortedWith(ConversationUpdatedDescending())
                if (history.isNotEmpty()) item { SectionHeader(strings["sidebar.workflowHistory"]) }
                // History keys carry the "history-" prefix, so a conversation id cannot clash with
                // a workflow id or run id already used as a key in the same list.
                sidebarItems(history, { "history-" + (it as Conversation).id }) { i ->
                    SidebarWorkflowItem(history, controller, strings, onTabSelected)(this, i)
                }
            }
        }
    }
}

/**
 * Wraps LazyListScope.items. It passes the list size as the count, a key built from the key
 * selector, and a content type built from SidebarItemsDefaultContentType over the same list.
 */
private fun <T : Any> LazyListScope.sidebarItems(list: List<T>, key: (Any) -> Any, content: @Composable LazyItemScope.(Int) -> Unit) =
    items(list.size, SidebarItemsKeyOf(key, list), SidebarItemsContentTypeOf(SidebarItemsDefaultContentType, list), content)

@Composable
private fun SectionHeader(text: String) =
    Text(text, color = textMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 4.dp))

/** Day and time of a run or conversation, as the sidebar lists them. */
internal fun formatRunTimestamp(millis: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(millis))

@Composable
private fun SidebarRow(
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The order of the modifiers matters. The outer 2dp vertical padding lies outside the coloured
    // background and leaves gaps between rows. The click area covers the background, and the inner
    // padding sits inside both.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (selected) currentThemeColors().accentSoft else pillBg, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

@Composable
private fun RowAction(icon: ImageVector, description: String, onClick: () -> Unit) =
    IconButton(onClick = onClick, modifier = Modifier.size(28.dp)) { Icon(icon, description, Modifier.size(16.dp), tint = textMuted) }

@Composable
private fun RowTitle(title: String, subtitle: String?, running: Boolean, modifier: Modifier) {
    Column(modifier) {
        // A running item's title is drawn in seafoam, and long text is cut to one line with an
        // ellipsis.
        Text(title, color = if (running) seafoam else textMain, maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, color = textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** A conversation: select, rename inline (Enter keeps, Escape restores), delete. */
@Composable
internal fun ConversationItem(
    conversation: Conversation,
    selected: Boolean,
    running: Boolean,
    onSelect: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val strings = I18n.strings
    // The editing flag is not keyed, so it survives title changes. The draft below is keyed on the
    // title, so a new title from outside resets it.
    val editing = remember { mutableStateOf(false) }
    val draftTitle = remember(conversation.title) { mutableStateOf(conversation.title) }
    SidebarRow(selected, onSelect) {
        if (editing.value) {
            TextField(
                value = draftTitle.value,
                onValueChange = { draftTitle.value = it },
                singleLine = true,
                modifier = Modifier.weight(1f).onPreviewKeyEvent(ConversationItemKeyHandler(onRename, conversation, draftTitle, editing)),
            )
        } else {
            // The subtitle is the conversation's updatedAt, formatted by formatRunTimestamp.
            RowTitle(conversation.title, formatRunTimestamp(conversation.updatedAt), running, Modifier.weight(1f))
            // The rename goes to the current conversation, so the row is selected first.
            RowAction(Icons.Filled.Edit, strings["sidebar.rename"]) { onSelect(); editing.value = true }
        }
        // Delete is shown in both modes, so a row can be removed while it is being renamed.
        RowAction(Icons.Filled.Delete, strings["common.delete"], onDelete)
    }
}

@Composable
internal fun WorkflowSidebarItem(workflow: Workflow, selected: Boolean, running: Boolean, onSelect: () -> Unit, onDelete: () -> Unit) {
    SidebarRow(selected, onSelect) {
        // A blank description becomes null, so RowTitle draws no subtitle line.
        RowTitle(workflow.title, workflow.description.ifBlank { null }, running, Modifier.weight(1f))
        RowAction(Icons.Filled.Delete, I18n.strings["common.delete"], onDelete)
    }
}

/** A workflow run: view it, open its conversation, delete its conversation. */
@Composable
internal fun WorkflowRunSidebarItem(title: String, meta: String, isActiveRun: Boolean, onRun: () -> Unit, onOpen: () -> Unit, onDelete: () -> Unit) {
    val strings = I18n.strings
    // The row's click and the PlayArrow action both call onRun, and the row is shown as selected
    // when isActiveRun is true.
    SidebarRow(isActiveRun, onRun) {
        RowTitle(title, meta, false, Modifier.weight(1f))
        RowAction(Icons.Filled.PlayArrow, strings["workflow.open"], onRun)
        RowAction(Icons.AutoMirrored.Filled.OpenInNew, strings["common.openAsChat"], onOpen)
        RowAction(Icons.Filled.Delete, strings["common.delete"], onDelete)
    }
}

/** A run's conversation in the history: open it in the chat, rename it, remove it. */
@Composable
internal fun WorkflowRunSidebarItem(title: String, timestamp: String, selected: Boolean, onSelect: () -> Unit, onClose: () -> Unit, onRename: (String) -> Unit) {
    val strings = I18n.strings
    // While editing, the same Edit action calls onRename with the draft and leaves edit mode. This
    // field has no key handling of its own.
    val editing = remember { mutableStateOf(false) }
    // Keyed on the title, so when the title changes from outside, the draft starts again from the
    // new title.
    val draft = remember(title) { mutableStateOf(title) }
    SidebarRow(selected, onSelect) {
        if (editing.value) {
            TextField(draft.value, { draft.value = it }, singleLine = true, modifier = Modifier.weight(1f))
            RowAction(Icons.Filled.Edit, strings["sidebar.rename"]) { onRename(draft.value); editing.value = false }
        } else {
            RowTitle(title, timestamp, false, Modifier.weight(1f))
            RowAction(Icons.Filled.Edit, strings["sidebar.rename"]) { editing.value = true }
        }
        // The Close icon is labelled with the delete string and calls onClose. It is shown in both
        // modes.
        RowAction(Icons.Filled.Close, strings["common.delete"], onClose)
    }
}
