package io.apis.ai.llm

/**
 * Defaults apply when a caller passes no params: temperature 0.7, 4096 max tokens, no thinking.
 */
data class GenerationParams(
    val temperature: Double = 0.7,
    val maxTokens: Int = 4096,
    /** Ask the model for extended reasoning. */
    val thinking: Boolean = false,
)
