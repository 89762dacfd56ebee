package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig

/**
 * Protocol-agnostic LLM provider.
 *
 * streamChat receives the conversation in [ProtocolMessage] form and emits
 * [ChatEvent]s through the given callback. Each implementation translates
 * to/from its wire format.
 */
interface LLMProvider {
    /**
     * Connection settings for this provider instance.
     */
    val config: ProviderConfig

    /**
     * Conversation arrives in protocol form; each event is delivered to onEvent as it is produced.
     */
    suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    )

    /**
     * Returns model identifiers this provider reports.
     */
    suspend fun listModels(): List<String>

    /**
     * Models this provider serves that don't support tool calling.
     * Empty = unknown/all supported.
     */
    suspend fun modelsWithoutTools(): Set<String> = emptySet()

    /**
     * Whether the active model supports extended thinking/reasoning at all.
     * False by default.
     */
    fun supportsThinking(): Boolean = false
}
