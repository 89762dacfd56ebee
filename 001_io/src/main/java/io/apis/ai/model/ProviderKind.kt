/*
 * Serializable enum of provider kinds, each carrying a human-readable display label.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/** All known provider types. */
@Serializable
enum class ProviderKind(val label: String) {
    OPENAI_COMPATIBLE("OpenAI-kompatibel"),
    ANTHROPIC("Anthropic (Claude)"),
}
