/*
 * Turns an assistant message into artifacts: an image artifact first when the message carries
 * base64 PNG data, then one artifact per fenced code block, which becomes an SVG artifact if its
 * language resolves to svg and a code artifact otherwise.
 */
package io.apis.ai.ui.components

import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage

object ArtifactExtractor {
    /**
     * Extracts code blocks (fenced ``` with language) and optional chart image from the assistant message.
     */
    fun extractFromMessage(message: StoredMessage): List<ChatArtifact> {
        // Messages from any other role yield an empty list.
        if (message.role != MessageRole.ASSISTANT) return emptyList()
        val result = mutableListOf<ChatArtifact>()

        // Chart image
        val b64 = message.imagePngBase64
        if (!b64.isNullOrBlank()) {
            result += ChatArtifact.Image(
                id = "img-${message.id}",
                label = "Chart",
                pngBase64 = b64
            )
        }

        // Code blocks
        val code = extractCodeBlocks(message.content, message.id)
        result += code
        return result
    }

    fun extractCodeBlocks(content: String, messageId: String): List<ChatArtifact> {
        val out = mutableListOf<ChatArtifact>()
        // The lazy body stops at the first newline followed by three backticks, and a fence with
        // no newline before its body does not match.
        val regex = Regex("```[ \\t]*(\\S*)?\\n(.*?)\\n```", RegexOption.DOT_MATCHES_ALL)
        var index = 0
        for (m in regex.findAll(content)) {
            val langRaw = m.groupValues[1].ifBlank { null }
            val code = m.groupValues[2].trimEnd('\n')
            // The index counts every match, so ids stay unique within a message, e.g. code-m1-0
            // then code-m1-1.
            val id = "code-${messageId}-$index"
            index++
            when (SyntaxHighlighter.resolveLanguage(langRaw)) {
                "svg" -> out += ChatArtifact.Svg(id = id, label = "SVG", content = code)
                else -> {
                    // The label falls back to "Code" when no language tag follows the fence.
                    val title = langRaw?.trim()?.ifBlank { null } ?: "Code"
                    out += ChatArtifact.Code(
                        id = id,
                        label = title,
                        language = langRaw,
                        content = code
                    )
                }
            }
        }
        return out
    }
}
