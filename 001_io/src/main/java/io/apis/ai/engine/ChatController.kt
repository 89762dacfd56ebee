package io.apis.ai.engine

import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.StoredMessage
import io.apis.ai.ui.components.ArtifactExtractor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.ChatController")

private const val FAILED_CAPABILITY_CACHE_TTL_MS = 5L * 60L * 1000L

/**
 * Stored messages come first in their order, then the live reply's code blocks tagged "live"; a
 * blank live reply adds nothing.
 */
internal fun collectArtifacts(messages: List<StoredMessage>, live: LiveMessageState?): List<ChatArtifact> {
    val result = mutableListOf<ChatArtifact>()
    messages.forEach { message -> result += ArtifactExtractor.extractFromMessage(message) }
    if (live != null && live.content.isNotBlank()) {
        result += ArtifactExtractor.extractCodeBlocks(live.content, "live")
    }
    return result
}
