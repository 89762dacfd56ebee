/*
 * Orders conversations so the most recently updated come first.
 */
package io.apis.ai.ui

import io.apis.ai.model.Conversation

// sort descending by updatedAt
class ConversationUpdatedDescending : Comparator<Conversation> {
    /**
     * Passing b before a reverses the natural ascending order.
     */
    override fun compare(
        a: Conversation,
        b: Conversation,
    ) = compareValues(b.updatedAt, a.updatedAt)
}
