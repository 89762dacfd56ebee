package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * A persistent conversation with history.
 */
@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val providerId: String,
    val model: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<StoredMessage> = emptyList(),
    val type: ConversationType = ConversationType.CHAT,
    val thinking: Boolean? = null,
    /** Folders this conversation was added to. */
    val chatFolders: List<String> = emptyList(),
)
