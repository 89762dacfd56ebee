/*
 * Orders workflow runs so the most recently started come first.
 */
package io.apis.ai.ui

import io.apis.ai.model.WorkflowRunState

// sort descending by startedAt
class RunStartedDescending : Comparator<WorkflowRunState> {
    /**
     * Passing b before a reverses the natural ascending order.
     */
    override fun compare(
        a: WorkflowRunState,
        b: WorkflowRunState,
    ) = compareValues(b.startedAt, a.startedAt)
}
