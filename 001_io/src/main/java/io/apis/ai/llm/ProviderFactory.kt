/*
 * Picks the provider implementation from the configured kind; the `when` has no `else`, so every
 * kind must be listed.
 */
package io.apis.ai.llm

import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind

fun createProvider(config: ProviderConfig): LLMProvider = when (config.kind) {
    ProviderKind.OPENAI_COMPATIBLE -> OpenAICompatibleProvider(config)
    ProviderKind.ANTHROPIC -> AnthropicProvider(config)
}
