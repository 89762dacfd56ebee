/*
 * Renders a side panel for the controller's task list: a header with a title and open-versus-total
 * counts, then a scrolling list of task rows. Each row shows an icon chosen from the task's status
 * and the task title, and rows with subtasks get a toggle. The toggle reveals those subtasks, each
 * drawn by the same row function one indent level deeper. The expanded flag is held per row with
 * remember, so it exists only while that row is in composition. All visible text is looked up by
 * key from I18n.strings.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Task
import io.apis.ai.model.TaskStatus
import io.apis.ai.ui.bgMain
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

@Composable
fun TaskPanel(
    controller: ChatController,
    modifier: Modifier = Modifier
) {
    // The list and both counts are read again on each recomposition of the panel, so the header
    // numbers come from the same taskList the rows are drawn from.
    val taskList        = controller.taskList
    val tasks           = taskList.tasks
    val openCount       = taskList.countOpen()
    val totalCount      = taskList.countTotal()
    val s               = I18n.strings

    Surface(
        modifier = modifier
            .fillMaxHeight()
            .background(bgMain),
        color    = bgMain
    ) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            // header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
                    .background(seafoam.copy(alpha = 0.1f), MaterialTheme.shapes.small)
                    .padding(8.dp)
            ) {
                Column {
                    Text(
                        text  = s.get("tasks.title"),
                        style = MaterialTheme.typography.titleMedium,
                        color = textMain
                    )
                    // The open count is passed first and the total second, so for 3 open tasks out
                    // of 5 the format string receives 3 then 5.
                    Text(
                        text  = s.format("tasks.openCount", openCount, totalCount),
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // The list below takes weight 1f, so it fills whatever height is left between the
            // header block and the closing divider and scrolls inside that space.
            Divider()

            // task list
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Every top-level task starts at level 0; with no key argument, each item's
                // remembered expanded state follows its position in the list rather than the task
                // itself.
                items(tasks) { task ->
                    TaskItem(task)
                }
            }

            Divider()
        }
    }
}

@Composable
private fun TaskStatusIcon(status: TaskStatus) {
    val s = I18n.strings

    // The when covers all four statuses and yields icon, tint and accessibility text together;
    // cancelled tasks reuse the muted colour at 60% alpha to look fainter than pending ones.
    val (icon, color, contentDesc) = when (status) {
        TaskStatus.PENDING -> Triple(
            Icons.Filled.RadioButtonUnchecked,
            textMuted,
            s.get("tasks.statusOpen")
        )
        TaskStatus.IN_PROGRESS -> Triple(
            Icons.Filled.ExpandMore,
            seafoam,
            s.get("tasks.statusInProgress")
        )
        TaskStatus.COMPLETED -> Triple(
            Icons.Filled.CheckCircle,
            seafoam,
            s.get("tasks.statusDone")
        )
        TaskStatus.CANCELLED -> Triple(
            Icons.Filled.Close,
            textMuted.copy(alpha = 0.6f),
            s.get("tasks.statusCancelled")
        )
    }

    Icon(
        imageVector        = icon,
        contentDescription = contentDesc,
        modifier           = Modifier.size(18.dp),
        tint               = color
    )
}

@Composable
fun TaskItem(task: Task, level: Int = 0) {
    // Each row starts collapsed and keeps its own flag, so expanding a parent does not expand its
    // children.
    var expanded by remember { mutableStateOf(false) }
    // Indentation grows linearly with depth: a row at level 2 gets 24dp of start padding, added to
    // the 8dp padding inside its Row.
    val indent = (level * 12).dp

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indent, top = 4.dp, bottom = 4.dp, end = 8.dp)
    ) {
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // status icon
            TaskStatusIcon(task.status)

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text  = task.title,
                style = MaterialTheme.typography.bodySmall,
                color = if (task.isFullyCompleted) textMuted else textMain,
                modifier = Modifier.weight(1f).padding(4.dp),
                textDecoration = if (task.isFullyCompleted)
                    TextDecoration.LineThrough
                else
                    TextDecoration.None
            )

            // Rows without subtasks get no toggle, so their expanded flag can never become true.
            if (task.subtasks.isNotEmpty()) {
                // The arrow carries its own localized description, since the button has no text.
                IconButton(
                    onClick  = { expanded = !expanded },
                    modifier = Modifier.size(24.dp),
                    content  = TaskPanelSingletons.expandSubtasksIcon,
                )
            }
        }

        // Visibility also checks for subtasks, so if a task loses its subtasks while expanded, the
        // section hides instead of staying open and empty.
        AnimatedVisibility(
            visible = expanded && task.subtasks.isNotEmpty(),
            enter   = expandVertically(),
            exit    = shrinkVertically()
        ) {
            Column {
                // Subtasks are drawn recursively in a plain Column, not a lazy list, so every
                // descendant of an expanded row is composed at once; nesting depth is limited only
                // by the subtask tree.
                task.subtasks.forEach { subtask ->
                    TaskItem(subtask, level + 1)
                }
            }
        }
    }
}
