/*
 * Enumerates the five roles a chat message can carry, including OBJECTION.
 */
package io.apis.ai.model

enum class MessageRole {
    USER,
    ASSISTANT,
    SYSTEM,
    TOOL,
    OBJECTION,
}
