/*
 * Builds a fresh Conversation from one clock reading, choosing a German default title by whether
 * the type is WORKFLOW.
 */
package io.apis.ai.model

/**
 * Factory for a fresh conversation.
 */
fun newConversation(providerId: String, model: String, type: ConversationType = ConversationType.CHAT): Conversation {
    // Read once so that id, createdAt and updatedAt agree; for example, now = 1000 gives the id
    // conv-1000.
    val now = System.currentTimeMillis()
    return Conversation(
        id             = "conv-${now}",
        title          = if (type == ConversationType.WORKFLOW) "Neues Workflow-Run" else "Neue Konversation",
        providerId     = providerId,
        model          = model,
        createdAt      = now,
        updatedAt      = now,
        type           = type
    )
}
