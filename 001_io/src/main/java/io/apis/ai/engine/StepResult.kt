/*
 * Pairs assistant content text with a list of stored messages.
 */
package io.apis.ai.engine

import io.apis.ai.model.StoredMessage

data class StepResult(
    val assistantContent: String,
    val messages: List<StoredMessage>
)
