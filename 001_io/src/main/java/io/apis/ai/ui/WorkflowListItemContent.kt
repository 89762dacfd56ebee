/*
 * Draws one workflow row of a lazy list from a list and an index, and adds an 8dp spacer below it.
 * It casts the item to Workflow and wires its select, delete and run actions to the controller.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow

/**
 * Holds the list and the controller, and is called once per index from the items content lambda.
 */
class WorkflowListItemContent(
    private val items: List<Any?>,
    private val controller: ChatController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if this list holds anything other than Workflow items.
        val workflow = items[index] as Workflow
        // Each callback is remembered against the controller and the workflow, so it is rebuilt
        // only when one of them changes. Run starts the workflow with an empty input string.
        WorkflowListItem(
            workflow = workflow,
            onSelect = remember(controller, workflow) {
                { controller.setActiveWorkflow(workflow.id) }
            },
            onDelete = remember(controller, workflow) {
                { controller.deleteWorkflow(workflow.id) }
            },
            onRun = remember(controller, workflow) {
                { controller.startWorkflow(workflow.id, "") }
            },
        )
        // The spacer follows every row, the last one included.
        Spacer(modifier = Modifier.height(height = 8.dp))
    }
}
