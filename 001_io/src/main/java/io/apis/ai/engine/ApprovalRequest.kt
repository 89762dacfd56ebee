/*
 * Pairs a pending file action with the user's yes/no answer.
 */
package io.apis.ai.engine

import kotlinx.coroutines.CompletableDeferred

class ApprovalRequest(
    val action: String,
    val filePath: String,
) {
    val deferred = CompletableDeferred<Boolean>()
}
