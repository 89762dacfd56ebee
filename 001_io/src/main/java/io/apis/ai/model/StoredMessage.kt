/*
 * Holds one chat message as an immutable kotlinx-serializable record, where only id, role and
 * content are required and the rest default to null, empty, false or NORMAL.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * A message decoded without a timestamp key gets the clock time at decoding, not when it was first
 * written.
 */
@Serializable
data class StoredMessage(
    val id: String,
    val role: MessageRole,
    val content: String,
    val title: String? = null,
    val thinking: String? = null,
    val toolCalls: List<StoredToolCall> = emptyList(),
    val toolCallId: String? = null,
    val isError: Boolean = false,
    val kind: MessageKind = MessageKind.NORMAL,
    val compressed: Boolean = false,
    val imagePngBase64: String? = null,
    val attachments: List<FileAttachment> = emptyList(),
    val workflowNodeId: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
